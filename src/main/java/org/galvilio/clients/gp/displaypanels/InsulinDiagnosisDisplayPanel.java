/*
 * Shows and edits a patient's diabetes type, date of diagnosis and current insulin pump in two
 * titled sections of a GridBag panel. Diabetes type and diagnosis date are pushed in through
 * setDiabetesType and setDateOfDiagnosis, and user changes go back through the controller's
 * updateField. The pump is fetched by setPatient with an asynchronous data request and shown by
 * setInsulinPump. Edits to the pump's start date, insulin and infusion set go to the GUI
 * controller's updateInsulinPumpField against the pump held in insulinPump, while manufacturer,
 * model and serial number stay read-only. setEditable chooses between editable pickers or combos
 * and read-only text fields for the diagnosis rows, and it must run before those rows are laid
 * out.
 */
package org.galvilio.clients.gp.displaypanels;

import com.lavantech.gui.comp.DateTimePicker;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.DataListener;
import org.galvilio.clients.DisplayPanel;
import org.galvilio.clients.I18N;
import org.galvilio.clients.gp.PatientRecordController;
import org.galvilio.clients.gui.DatePicker;
import org.galvilio.shared.DiabetesType;
import org.galvilio.shared.InsulinPump;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;
import org.galvilio.shared.datarequests.DataRequestType;
import org.galvilio.shared.datarequests.OtherDataRequest;
import org.galvilio.shared.fields.Fields;
import org.galvilio.shared.fields.InsulinPumpFields;
import org.galvilio.shared.fields.PatientFields;

public class InsulinDiagnosisDisplayPanel extends DisplayPanel
{
	private static final Logger logger = Logger.getLogger(InsulinDiagnosisDisplayPanel.class);

	private static final long serialVersionUID = 1L;
	/**
	 * Holds diabetesTypeCombo while editable and diabetesTypeField otherwise, as chosen by
	 * setEditable; the constructor adds whatever it holds at that moment to the layout.
	 */
	private JComponent diabetesTypeComp = null;
	private JTextField diabetesTypeField = null;
	private JComboBox diabetesTypeCombo = null;
	/**
	 * Same choice as diabetesTypeComp, between dateOfDiagnosisPicker and dateOfDiagnosisField.
	 */
	private JComponent dateOfDiagnosisComp = null;
	private JTextField dateOfDiagnosisField = null;
	private DatePicker dateOfDiagnosisPicker = null;
	private DatePicker startDatePicker = null;
	private JTextField manufacturerField = null;
	private JTextField modelField = null;
	private JTextField serialNumberField = null;
	private JComboBox insulinCombo = null;
	private JComboBox infusionSetCombo = null;
	/**
	 * The pump on display and the one every pump-field update names; null while no pump is shown,
	 * including the time between setPatient and the reply.
	 */
	private InsulinPump insulinPump = null;
	/**
	 * Listener of the most recent setPatient request; replies that reach any other listener are
	 * dropped.
	 */
	private DataListener pumpDataListener = null;

	public InsulinDiagnosisDisplayPanel(PatientRecordController controller)
	{
		super(new GridBagLayout(), controller);

		setPreferredSize(new Dimension(350, 270));

		initResources("org.galvilio.clients.gp.displaypanels.resources.InsulinDiagnosisDisplayPanelResources");

		JLabel diabetesTypeLabel = new JLabel(resources.getString("type_of_diabetes"));
		diabetesTypeField = new JTextField(8);
		// The leading null entry lets the combo show no selection, which setDiabetesType(null)
		// uses to clear it.
		diabetesTypeCombo = new JComboBox(new DiabetesType[] { null, DiabetesType.UNKNOWN, DiabetesType.TYPE_1,
				DiabetesType.TYPE_2, DiabetesType.SECONDARY });

		JLabel dateOfDiagnosisLabel = new JLabel(resources.getString("date_of_diagnosis"));
		dateOfDiagnosisField = new JTextField(8);
		dateOfDiagnosisPicker = new DatePicker(new GregorianCalendar());

		JLabel startDateLabel = new JLabel(resources.getString("start_date"));
		startDatePicker = new DatePicker(new GregorianCalendar());

		JLabel manufacturerLabel = new JLabel(resources.getString("manufacturer"));
		manufacturerField = new JTextField(8);

		JLabel modelLabel = new JLabel(resources.getString("model"));
		modelField = new JTextField(8);

		JLabel serialNumberLabel = new JLabel(resources.getString("serial_number"));
		serialNumberField = new JTextField(8);

		JLabel insulinLabel = new JLabel(resources.getString("insulin"));
		// Fixed choice lists with a leading null for no choice. As these combos are not editable,
		// JComboBox ignores setSelectedItem with a non-null value outside the list, so a pump
		// whose insulin or infusion set is not listed leaves the earlier selection shown.
		insulinCombo = new JComboBox(new String[] { null, "Novorapid", "Humalog", "Apidra" });

		JLabel infusionSetLabel = new JLabel(resources.getString("infusion_set"));
		infusionSetCombo = new JComboBox(new String[] { null, "Rapid D", "Flexlink", "Tenderlink" });

		// Display-only controls start read-only, and startDatePicker stays disabled until
		// setInsulinPump receives a pump.
		diabetesTypeField.setEditable(false);
		dateOfDiagnosisField.setEditable(false);
		startDatePicker.setEnabled(false);
		manufacturerField.setEditable(false);
		modelField.setEditable(false);
		serialNumberField.setEditable(false);
		insulinCombo.setEditable(false);
		infusionSetCombo.setEditable(false);

		// Must run before the layout below: it sets diabetesTypeComp and dateOfDiagnosisComp,
		// which are null until then, and adding a null component would throw.
		setEditable(true);
		diabetesTypeCombo.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent event)
			{
				logger.debug("New selection: " + event.getSource().toString());
				DiabetesType item = (DiabetesType) event.getItem();
				// Only the item selected is sent, not the one deselected (which, when a record is
				// cleared, is the previous patient's). The panel's own setSelectedItem of the
				// patient's type sends nothing, as the controller finds it unchanged.
				if (event.getStateChange() == ItemEvent.SELECTED)
					getController().updateField(PatientFields.DIABETES_TYPE, item);
			}
		});

		dateOfDiagnosisPicker.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				logger.debug("New selection: " + event.getSource().toString());
				// The cast assumes the event source is a DateTimePicker; its current date is sent
				// as the new date of diagnosis.
				Date item = ((DateTimePicker) event.getSource()).getDate();
				getController().updateField(PatientFields.DATE_OF_DIAGNOSIS, item);
			}
		});

		startDatePicker.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				logger.debug("New selection: " + event.getSource().toString());
				Date item = ((DateTimePicker) event.getSource()).getDate();
				// Updates go against the current insulinPump; setInsulinPump keeps this picker
				// disabled while that is null.
				getController().getGuiController().updateInsulinPumpField(insulinPump, InsulinPumpFields.START_DATE,
						item);
			}
		});

		insulinCombo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				logger.debug("New selection: " + event.getSource().toString());
				// JComboBox also fires action events on setSelectedItem, so when setInsulinPump
				// fills this combo, the pump's own value is sent back through here.
				String item = (String) ((JComboBox) event.getSource()).getSelectedItem();
				getController().getGuiController()
						.updateInsulinPumpField(insulinPump, InsulinPumpFields.INSULIN, item);
			}
		});

		infusionSetCombo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				logger.debug("New selection: " + event.getSource().toString());
				String item = (String) ((JComboBox) event.getSource()).getSelectedItem();
				getController().getGuiController().updateInsulinPumpField(insulinPump, InsulinPumpFields.INFUSION_SET,
						item);
			}
		});

		// Used as both minimum and preferred size so that GridBagLayout, which drops to minimum
		// sizes when preferred ones do not fit, keeps the value column 160 pixels wide.
		Dimension comboSize = new Dimension(160, 19);
		diabetesTypeField.setMinimumSize(comboSize);
		dateOfDiagnosisField.setMinimumSize(comboSize);
		manufacturerField.setMinimumSize(comboSize);
		modelField.setMinimumSize(comboSize);
		serialNumberField.setMinimumSize(comboSize);
		insulinCombo.setMinimumSize(comboSize);
		infusionSetCombo.setMinimumSize(comboSize);
		diabetesTypeField.setPreferredSize(comboSize);
		dateOfDiagnosisField.setPreferredSize(comboSize);
		manufacturerField.setPreferredSize(comboSize);
		modelField.setPreferredSize(comboSize);
		serialNumberField.setPreferredSize(comboSize);
		insulinCombo.setPreferredSize(comboSize);
		infusionSetCombo.setPreferredSize(comboSize);

		JPanel diabetesPanel = new JPanel(new GridBagLayout());
		TitledBorder diabetesBorder = new TitledBorder(LineBorder.createGrayLineBorder(), resources
				.getString("diabetes"));
		// The title sits at the start of the reading direction: on the left for left-to-right
		// locales and on the right otherwise.
		diabetesBorder.setTitleJustification(I18N.ORIENTATION.isLeftToRight() ? TitledBorder.LEFT : TitledBorder.RIGHT);
		diabetesPanel.setOpaque(false);
		diabetesPanel.setBorder(diabetesBorder);

		// Labels sit in column 0 anchored east and values in column 1 with weightx 1.0, so any
		// added width goes to the values.
		diabetesPanel.add(diabetesTypeLabel, Utils.getGridBagConstraints(diabetesTypeLabel, 0, 0, GridBagConstraints.EAST));
		diabetesPanel.add(diabetesTypeComp, Utils.getGridBagConstraints(diabetesTypeComp, 1, 0, 1, 1,
				GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0.0));

		diabetesPanel.add(dateOfDiagnosisLabel, Utils.getGridBagConstraints(dateOfDiagnosisLabel, 0, 1, GridBagConstraints.EAST));
		diabetesPanel.add(dateOfDiagnosisComp, Utils.getGridBagConstraints(dateOfDiagnosisComp, 1, 1, 1, 1,
				GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0.0));

		JPanel insulinPumpPanel = new JPanel(new GridBagLayout());
		TitledBorder insulinPumpBorder = new TitledBorder(LineBorder.createGrayLineBorder(), resources
				.getString("insulin_pump"));
		insulinPumpBorder.setTitleJustification(I18N.ORIENTATION.isLeftToRight() ? TitledBorder.LEFT : TitledBorder.RIGHT);
		insulinPumpPanel.setOpaque(false);
		insulinPumpPanel.setBorder(insulinPumpBorder);

		insulinPumpPanel.add(startDateLabel, Utils.getGridBagConstraints(startDateLabel, 0, 0, GridBagConstraints.EAST));
		insulinPumpPanel.add(startDatePicker, Utils.getGridBagConstraints(startDatePicker, 1, 0, 1, 1,
				GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0.0));

		// Row 1 is left empty; GridBagLayout gives a row with no components no height, so no gap
		// appears.
		insulinPumpPanel.add(manufacturerLabel, Utils.getGridBagConstraints(manufacturerLabel, 0, 2, GridBagConstraints.EAST));
		insulinPumpPanel.add(manufacturerField, Utils.getGridBagConstraints(manufacturerField, 1, 2, 1, 1,
				GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0.0));

		insulinPumpPanel.add(modelLabel, Utils.getGridBagConstraints(modelLabel, 0, 3, GridBagConstraints.EAST));
		insulinPumpPanel.add(modelField, Utils.getGridBagConstraints(modelField, 1, 3, 1, 1, GridBagConstraints.WEST,
				new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0.0));

		insulinPumpPanel.add(serialNumberLabel, Utils.getGridBagConstraints(serialNumberLabel, 0, 4, GridBagConstraints.EAST));
		insulinPumpPanel.add(serialNumberField, Utils.getGridBagConstraints(serialNumberField, 1, 4, 1, 1,
				GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0.0));

		insulinPumpPanel.add(insulinLabel, Utils.getGridBagConstraints(insulinLabel, 0, 5, GridBagConstraints.EAST));
		insulinPumpPanel.add(insulinCombo, Utils.getGridBagConstraints(insulinCombo, 1, 5, 1, 1, GridBagConstraints.WEST,
				new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0.0));

		insulinPumpPanel.add(infusionSetLabel, Utils.getGridBagConstraints(infusionSetLabel, 0, 6, GridBagConstraints.EAST));
		insulinPumpPanel.add(infusionSetCombo, Utils.getGridBagConstraints(infusionSetCombo, 1, 6, 1, 1,
				GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0.0));

		// The two sections stack in column 0 with equal weights, so spare height is shared between
		// them.
		add(diabetesPanel, Utils.getGridBagConstraints(diabetesPanel, 0, 0, 1, 1, GridBagConstraints.WEST,
				new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.5, 0.33));
		add(insulinPumpPanel, Utils.getGridBagConstraints(insulinPumpPanel, 0, 1, 1, 1, GridBagConstraints.WEST,
				new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.5, 0.33));

		// Starts with empty pump controls, all of them disabled.
		setInsulinPump(null);
	}

	@Override
	public void setPatient(Patient patient)
	{
		// The panel holds no pump until this patient's arrives asynchronously through the listener
		// (for a patient with none the session passes on no reply). Passing a null patient throws
		// before any request is sent.
		setInsulinPump(null);
		OtherDataRequest request = new OtherDataRequest(DataRequestType.CURRENT_INSULIN_PUMP, patient.getId());
		DataListener dataListener = new DataListener()
		{
			@Override
			public void handleData(Serializable data)
			{
				// setPatient has already cleared the pump, so a null reply has nothing to change.
				if (data == null || pumpDataListener != this)
					return;
				// The reply is cast to InsulinPump; a non-null reply of any other type would throw
				// ClassCastException here.
				setInsulinPump((InsulinPump) data);
			}
		};
		// Assigned before the request is sent, so a reply delivered during sendDataRequest itself
		// still passes the check in handleData. Example: setPatient(A) then setPatient(B) leaves
		// this pointing at B's listener, so A's reply, if it arrives later, fails the identity
		// check and is dropped.
		pumpDataListener = dataListener;
		controller.getSession().sendDataRequest(request, dataListener);
	}

	/**
	 * Non-null values go to the combo, and also to the field when read-only. Null clears both.
	 */
	public void setDiabetesType(DiabetesType diabetesType)
	{
		if (diabetesType != null)
		{
			diabetesTypeCombo.setSelectedItem(diabetesType);
			// In editable mode the field keeps its earlier text; setEditable decides which of the
			// two controls is displayed.
			if (!isEditable())
			{
				diabetesTypeField.setText(diabetesType.toString());
			}
		}
		else
		{
			// Clearing the combo fires only the item listener's deselect event, which sends nothing.
			diabetesTypeCombo.setSelectedItem(null);
			diabetesTypeField.setText(null);
		}
	}

	/**
	 * Same rule as setDiabetesType: a non-null date goes to the picker, and also to the field when
	 * read-only, and null clears both.
	 */
	public void setDateOfDiagnosis(Date date)
	{
		if (date != null)
		{
			dateOfDiagnosisPicker.setDate(date);
			if (!isEditable())
			{
				// The field shows the Utils.formatDate text, while the picker takes the Date
				// itself.
				dateOfDiagnosisField.setText(Utils.formatDate(date));
			}
		}
		else
		{
			dateOfDiagnosisPicker.setDate(null);
			dateOfDiagnosisField.setText(null);
		}

	}

	public void setInsulinPump(InsulinPump pump)
	{
		logger.debug("Setting insulin pump: " + pump);
		// Assigned before the combos are filled, so the action events fired by those
		// setSelectedItem calls name the new pump rather than the previous one.
		insulinPump = pump;
		if (pump != null)
		{
			startDatePicker.setDate(pump.getStartDate());
			manufacturerField.setText(pump.getManufacturer());
			modelField.setText(pump.getModel());
			serialNumberField.setText(pump.getSerialNumber());
			insulinCombo.setSelectedItem(pump.getInsulin());
			infusionSetCombo.setSelectedItem(pump.getInfusionSet());
			// Only start date, insulin and infusion set can change, and only in editable mode;
			// manufacturer, model and serial number stay read-only text.
			startDatePicker.setEnabled(isEditable());
			insulinCombo.setEnabled(isEditable());
			infusionSetCombo.setEnabled(isEditable());
		}
		else
		{
			startDatePicker.setDate(null);
			manufacturerField.setText(null);
			modelField.setText(null);
			serialNumberField.setText(null);
			insulinCombo.setSelectedItem(null);
			infusionSetCombo.setSelectedItem(null);
			// With no pump, every pump control is disabled whatever the editable mode.
			startDatePicker.setEnabled(false);
			insulinCombo.setEnabled(false);
			infusionSetCombo.setEnabled(false);
		}
	}

	@Override
	public void setEditable(boolean editable)
	{
		// The superclass goes first because the branch below and the setters read isEditable()
		// rather than this argument.
		super.setEditable(editable);
		// The enabled state of the start date picker and the pump combos is set only in
		// setInsulinPump, from isEditable() at that time, so switching mode while a pump is shown
		// leaves them as they were until the next setInsulinPump.
		startDatePicker.setEditable(editable);
		manufacturerField.setEditable(false);
		modelField.setEditable(false);
		serialNumberField.setEditable(false);
		insulinCombo.setEditable(false);
		infusionSetCombo.setEditable(false);

		// Picks the control for each diagnosis row; the layout keeps whichever component was
		// chosen when the constructor added it.
		if (isEditable())
		{
			dateOfDiagnosisComp = dateOfDiagnosisPicker;
			diabetesTypeComp = diabetesTypeCombo;
		}
		else
		{
			dateOfDiagnosisComp = dateOfDiagnosisField;
			diabetesTypeComp = diabetesTypeField;
		}

		// Both alternatives follow the flag, so the read-only text fields are disabled as well
		// when editing is off.
		dateOfDiagnosisField.setEnabled(editable);
		dateOfDiagnosisPicker.setEnabled(editable);
		dateOfDiagnosisComp.setEnabled(editable);
		diabetesTypeField.setEnabled(editable);
		diabetesTypeCombo.setEnabled(editable);
		diabetesTypeComp.setEnabled(editable);
	}
}
