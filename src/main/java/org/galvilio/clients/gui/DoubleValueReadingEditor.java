/*
 * Shows one reading as two numbers in a single GridBagLayout row: name label, left field,
 * separator label, right field, an optional read-only date field and an entry-method light.
 * updateReading splits the reading's integer value into a thousands part and a remainder and
 * pushes them, with a date and time tooltip, into two LockableTextFields. getValue joins the
 * current texts back with the separator. Listeners are registered on both fields, so each field
 * fires its own events and a listener receives one part at a time.
 */
package org.galvilio.clients.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.JFormattedTextField.AbstractFormatter;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.galvilio.readings.BloodPressureReading;
import org.galvilio.readings.InsulinBGLReading;
import org.galvilio.readings.InsulinCHOReading;
import org.galvilio.readings.Reading;
import org.galvilio.shared.Utils;

public class DoubleValueReadingEditor extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private JLabel nameLabel;
	private JTextField dateField;
	private LockableTextField fieldLeft;
	private JLabel separatorLabel;
	private LockableTextField fieldRight;
	private EntryMethodLight entryMethod;
	private boolean dateShown = true;
	private boolean editable = true;
	
	/**
	 * Delegates to the nine-argument constructor first, because the two fields this setting is
	 * applied to are only created there.
	 */
	public DoubleValueReadingEditor(String prefix, String separator, Reading reading, boolean dateShown, boolean editButtonVisible, boolean editable,
			AbstractFormatter leftFormatter, AbstractFormatter rightFormatter, ResourceBundle resources, boolean triggerNewValueOnUnFocus) {
		this(prefix, separator, reading, dateShown, editButtonVisible, editable, leftFormatter, rightFormatter, resources);
		this.setTriggerOnUnfocus(triggerNewValueOnUnFocus);
	}
	
	public void setTriggerOnUnfocus(boolean triggerOnUnfocus) {
		fieldLeft.setTriggerChangeEventOnUnfocus(triggerOnUnfocus);
		fieldRight.setTriggerChangeEventOnUnfocus(triggerOnUnfocus);
	}

	public DoubleValueReadingEditor(String prefix, String separator, Reading reading, boolean dateShown, boolean editButtonVisible,
			boolean editable, AbstractFormatter leftFormatter, AbstractFormatter rightFormatter, ResourceBundle resources) {
		super(new GridBagLayout());
		
		// Only flags are stored here; the fields take their editability straight from the
		// constructor argument, so these calls can run before the fields exist.
		setDateShown(dateShown);
		setEditable(editable);
		
		setOpaque(false);
		
		nameLabel = new JLabel(prefix);
		fieldLeft = new LockableTextField(editable, leftFormatter);
		fieldRight = new LockableTextField(editable, rightFormatter);
		fieldLeft.setEditButtonVisible(false);
		fieldRight.setEditButtonVisible(false);
		dateField = new JTextField(8);
		entryMethod = new EntryMethodLight(resources);
		// Runs after dateField and entryMethod are built because updateReading writes to both.
		updateReading(reading);
		
		dateField.setEditable(false);
		
		separatorLabel = new JLabel(separator);

		add(nameLabel, Utils.getGridBagConstraints(nameLabel, 0, 0, GridBagConstraints.EAST));
		add(fieldLeft, Utils.getGridBagConstraints(fieldLeft, 1, 0, GridBagConstraints.WEST));
		add(separatorLabel, Utils.getGridBagConstraints(separatorLabel, 2, 0, GridBagConstraints.CENTER)); 
		add(fieldRight, Utils.getGridBagConstraints(fieldRight, 3, 0, GridBagConstraints.WEST));
		
		// Next free column: with the date shown it takes column 4 and the light column 5,
		// otherwise the light sits in column 4.
		int i = 4;
		if (isDateShown()) {
			add(dateField, Utils.getGridBagConstraints(dateField, i++, 0, GridBagConstraints.CENTER));
		}
		add(entryMethod, Utils.getGridBagConstraints(entryMethod, i, 0, GridBagConstraints.CENTER));
	}
	
	public void setNameLabel(String label) {
		nameLabel.setText(label);
	}
	
	/**
	 * Only the three listed reading types are split; any other type, or null, clears both fields,
	 * the date and the light. The split uses integer division, e.g. 120080 gives 120 on the left
	 * and 80 on the right, and a negative value truncates toward zero, so -1500 gives -1 and -500;
	 * any fractional part is dropped by intValue.
	 */
	public void updateReading(Reading reading) {
		if (reading != null && (reading instanceof BloodPressureReading || reading instanceof InsulinBGLReading || reading instanceof InsulinCHOReading)) {
			String dateString = Utils.formatDate(reading.getTimestamp());
			String timeString = Utils.formatTime(reading.getTimestamp());
			String tooltipText = "<html>" + dateString + "<br>" + timeString + "</html>";
			
			int value = reading.getValue().intValue();
			int lhs = value / 1000;
			int rhs = value - (lhs * 1000);
			fieldLeft.updateValue(lhs, tooltipText);
			fieldRight.updateValue(rhs, tooltipText);
			
			dateField.setText(dateString);
			entryMethod.setEntryMethod(reading.getEntryMethod());
		} else {
			fieldLeft.updateValue(null, null);
			fieldRight.updateValue(null, null);
			dateField.setText(null);
			entryMethod.setEntryMethod(null);
		}
	}
	
	public void addNewValueListener(NewValueListener newValueListener) {
		fieldLeft.addNewValueListener(newValueListener);
		fieldRight.addNewValueListener(newValueListener);
	}
	
	public void removeNewValueListener(NewValueListener newValueListener) {
		fieldLeft.removeNewValueListener(newValueListener);
		fieldRight.removeNewValueListener(newValueListener);
	}
	
	private void setDateShown(boolean dateShown) {
		this.dateShown = dateShown;
	}
	
	public boolean isDateShown() {
		return dateShown;
	}
	
	private void setEditable(boolean editable) {
		this.editable  = editable;
	}
	
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Empty parts become "0", e.g. left "120", empty right and separator "/" give "120/0"; the
	 * result is plain text and is not checked against the formatters.
	 */
	public String getValue() {
		String vLeft = fieldLeft.getText();
		if (vLeft == null || vLeft.length() == 0)
			vLeft = "0";
		String vRight = fieldRight.getText();
		if (vRight == null || vRight.length() == 0)
			vRight = "0";
		return vLeft + separatorLabel.getText() + vRight;
	}
	
	public JLabel getLabel() {
		return nameLabel;
	}

	public LockableTextField getFieldLeft() {
		return fieldLeft;
	}
	
	public EntryMethodLight getLight() {
		return entryMethod;
	}
	
	public JTextField getDateField() {
		return dateField;
	}
}
