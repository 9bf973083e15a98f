/*
 * Shows one reading in a single GridBagLayout row: name label, an optional caller-supplied extra
 * component, one LockableTextField, an optional read-only date field and an entry-method light.
 * updateReading chooses how to render the value by the reading's type and puts date and time into
 * the field's tooltip. Listeners added here go straight to the inner field. Every constructor ends
 * in the eight-argument one, and those taking triggerOnUnfocus apply it afterwards to the finished
 * field.
 */
package org.galvilio.clients.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField.AbstractFormatter;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.galvilio.readings.BloodPressureReading;
import org.galvilio.readings.InsulinBGLReading;
import org.galvilio.readings.InsulinCHOReading;
import org.galvilio.readings.Reading;
import org.galvilio.shared.Utils;

public class PatientRecordReading extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private JLabel nameLabel;
	private JTextField dateField;
	private LockableTextField field;
	private EntryMethodLight entryMethod;
	private JComponent extraComponent;
	private boolean dateShown = true;
	private boolean editable = true;
	
	/**
	 * Defaults: no date column, edit button visible, editing allowed and no extra component.
	 */
	public PatientRecordReading(String prefix, Reading reading, AbstractFormatter formatter, ResourceBundle resources) {
		this(prefix, reading, false, true, true, formatter, resources);
	}

	public PatientRecordReading(String prefix, Reading reading, boolean dateShown, boolean editButtonVisible, AbstractFormatter formatter, ResourceBundle resources) {
		this(prefix, reading, dateShown, editButtonVisible, true, formatter, resources);
	}

	public PatientRecordReading(String prefix, Reading reading, boolean dateShown, boolean editButtonVisible,
			boolean editable, AbstractFormatter formatter, ResourceBundle resources, boolean triggerOnUnfocus) {
		this(prefix, reading, dateShown, editButtonVisible, editable, formatter, null, resources);
		
		this.setTriggerOnUnfocus(triggerOnUnfocus);
	}

	public PatientRecordReading(String prefix, Reading reading, boolean dateShown, boolean editButtonVisible,
			AbstractFormatter formatter, ResourceBundle resources, boolean triggerOnUnfocus) {
		this(prefix, reading, dateShown, editButtonVisible, true, formatter, resources);
		
		this.setTriggerOnUnfocus(triggerOnUnfocus);
	}

	public PatientRecordReading(String prefix, Reading reading, boolean dateShown, boolean editButtonVisible,
			boolean editable, AbstractFormatter formatter, ResourceBundle resources) {
		this(prefix, reading, dateShown, editButtonVisible, editable, formatter, null, resources);
	}

	public PatientRecordReading(String prefix, Reading reading, boolean dateShown, boolean editButtonVisible,
			boolean editable, AbstractFormatter formatter, JComponent extraComponent, ResourceBundle resources) {
		super(new GridBagLayout());
		
		setDateShown(dateShown);
		
		setOpaque(false);
		
		nameLabel = new JLabel(prefix);
		field = new LockableTextField(editable, formatter);
		field.setEditButtonVisible(editButtonVisible);
		dateField = new JTextField(8);
		entryMethod = new EntryMethodLight(resources);
		this.extraComponent = extraComponent;
		
		// Must follow the creation of field, since setEditable writes through to it.
		setEditable(editable);
		
		// Runs after dateField and entryMethod exist because updateReading writes to both.
		updateReading(reading);
		
		dateField.setEditable(false);
		
		// Columns are handed out left to right: with an extra component and the date shown the
		// light ends in column 4, with neither in column 2.
		int i = 0;
		
		Insets insets = new Insets(0, 2, 0, 2);
		add(nameLabel, Utils.getGridBagConstraints(nameLabel, i++, 0, 1, 1, GridBagConstraints.EAST, insets));
		if (extraComponent != null) {
			add(extraComponent, Utils.getGridBagConstraints(extraComponent, i++, 0, 1, 1, GridBagConstraints.WEST, insets));
		}
		add(field, Utils.getGridBagConstraints(field, i++, 0, 1, 1, GridBagConstraints.WEST, insets));
		if (isDateShown()) {
			add(dateField, Utils.getGridBagConstraints(dateField, i++, 0, 1, 1, GridBagConstraints.CENTER, insets));
		}
		add(entryMethod, Utils.getGridBagConstraints(entryMethod, i, 0, 1, 1, GridBagConstraints.CENTER, insets));
	}
	
	public void setNameLabel(String label) {
		nameLabel.setText(label);
	}
	
	public void setTriggerOnUnfocus(boolean triggerOnUnfocus) {
		this.field.setTriggerChangeEventOnUnfocus(triggerOnUnfocus);
	}
	
	/**
	 * Blood pressure values go through BloodPressureReading.decodePressure and both insulin types
	 * through Utils.decodeRatio, each on the value truncated to int; any other type shows the
	 * value's toString unchanged. A null reading clears the field, its tooltip, the date and the
	 * light.
	 */
	public void updateReading(Reading reading) {
		if (reading != null) {
			String dateString = Utils.formatDate(reading.getTimestamp());
			String timeString = Utils.formatTime(reading.getTimestamp());
			
			if (reading instanceof BloodPressureReading) {
				field.updateValue(BloodPressureReading.decodePressure(reading.getValue().intValue()),
						"<html>" + dateString + "<br>" + timeString + "</html>");
			} else if (reading instanceof InsulinCHOReading || reading instanceof InsulinBGLReading) {
				field.updateValue(Utils.decodeRatio(reading.getValue().intValue()),
						"<html>" + dateString + "<br>" + timeString + "</html>");
			} else {
				field.updateValue(reading.getValue().toString(), "<html>" + dateString + "<br>" + timeString + "</html>");
			}
			dateField.setText(dateString);
			entryMethod.setEntryMethod(reading.getEntryMethod());
		} else {
			field.updateValue(null, null);
			dateField.setText(null);
			entryMethod.setEntryMethod(null);
		}
	}
	
	/**
	 * Replaces the text and clears the tooltip, leaving the date and light showing the last
	 * reading.
	 */
	public void setValue(String newValue) {
		field.updateValue(newValue, null);
	}
	
	public void addNewValueListener(NewValueListener newValueListener) {
		field.addNewValueListener(newValueListener);
	}
	
	public void removeNewValueListener(NewValueListener newValueListener) {
		field.removeNewValueListener(newValueListener);
	}
	
	private void setDateShown(boolean dateShown) {
		this.dateShown = dateShown;
	}
	
	public boolean isDateShown() {
		return dateShown;
	}
	
	/**
	 * Public here, so callers can lock or unlock the inner field after construction; the flag and
	 * the field change together.
	 */
	public void setEditable(boolean editable) {
		this.editable  = editable;
		field.setEditable(editable);
	}
	
	public boolean isEditable() {
		return editable;
	}
	
	/**
	 * Raw field text, possibly empty, not decoded back into a reading value.
	 */
	public String getValue() {
		return field.getText();
	}

	public JLabel getLabel() {
		return nameLabel;
	}
	
	public LockableTextField getField() {
		return field;
	}
	
	public EntryMethodLight getLight() {
		return entryMethod;
	}
	
	public JTextField getDateField() {
		return dateField;
	}

	public JComponent getExtraComponent() {
		return extraComponent;
	}
}
