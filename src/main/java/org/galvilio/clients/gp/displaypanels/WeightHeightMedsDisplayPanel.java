/*
 * Shows and edits a patient's weight and height, derives the body mass index from them, opens a
 * medications dialog and displays the patient's current glucose meter. A manually entered weight
 * or height becomes a reading stamped with the current time; it is sent to the controller, and
 * then the display and BMI are refreshed. setPatient clears the meter fields, asks for the current
 * meter through the controller's session, fills the fields when a non-null reply arrives, and
 * loads the patient's medications into the shared option pane. The medications dialog edits that
 * pane and then either commits the list through the controller or restores a snapshot on cancel.
 */
package org.galvilio.clients.gp.displaypanels;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.DataListener;
import org.galvilio.clients.DisplayPanel;
import org.galvilio.clients.DoubleFormatter;
import org.galvilio.clients.I18N;
import org.galvilio.clients.gp.MedicationsOptionPane;
import org.galvilio.clients.gp.PatientRecordController;
import org.galvilio.clients.gui.NewValueEvent;
import org.galvilio.clients.gui.NewValueListener;
import org.galvilio.clients.gui.PatientRecordReading;
import org.galvilio.readings.EntryMethod;
import org.galvilio.readings.HeightReading;
import org.galvilio.readings.WeightReading;
import org.galvilio.shared.GlucoseMeter;
import org.galvilio.shared.Medication;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;
import org.galvilio.shared.datarequests.DataRequestType;
import org.galvilio.shared.datarequests.OtherDataRequest;
import org.galvilio.shared.fields.PatientFields;

/**
 * Lays out, top to bottom, the weight/height/BMI box, the medications button and the glucose meter
 * box; the editable state is kept in the editable field and pushed to both readings and the
 * medications pane.
 */
public class WeightHeightMedsDisplayPanel extends DisplayPanel
{
	private static final Logger logger = Logger.getLogger(WeightHeightMedsDisplayPanel.class);
	private static final long serialVersionUID = 1L;
	
	private PatientRecordReading m_weight;
	private PatientRecordReading m_height;
	private JTextField bmiField;
	private JButton medsButton = null;
	/**
	 * One option pane is kept for the panel's lifetime and reused by setPatient and by each
	 * opening of the dialog, so it holds the last list it was given.
	 */
	private MedicationsOptionPane medsOptionPane;
	/**
	 * Mirrors the last value passed to setEditable; the constructor sets it to true.
	 */
	private boolean editable = false;
	/**
	 * Read-only fields created in createGlucoseMeterPanel and written only by setGlucoseMeter.
	 */
	private JTextField glucose_manufacturerField=null;
	private JTextField glucose_modelField=null;
	private JTextField glucose_serialNumberField=null;
	
	public WeightHeightMedsDisplayPanel(PatientRecordController controller) 
    {
        super(new GridBagLayout(), controller);
        setPreferredSize(new Dimension(350,270));
        
        initResources("org.galvilio.clients.gp.displaypanels.resources.WeightHeightMedsDisplayPanelResources");
        
        JLabel bmiLabel = new JLabel(resources.getString("bmi"));
        medsButton = new JButton(resources.getString("view_medications"));
        
        // Weight accepts 0 to 999.9 with one decimal place, as the Home client's does.
        m_weight = new PatientRecordReading("Weight", null, false, true, new DoubleFormatter(0, 999.9, 1), resources);
        // When a new weight is accepted, it is recorded as a manual reading stamped with the
        // current time, passed to the controller and then shown here; parseDouble expects the
        // value to have passed through the formatter above.
        m_weight.addNewValueListener(new NewValueListener()
		{
			@Override
			public void newValue(NewValueEvent evt)
			{
				logger.debug("New value: "+evt.getValue());
				WeightReading reading = new WeightReading(getPatient(), System.currentTimeMillis(), Double.parseDouble(evt.getValue()), EntryMethod.MANUAL);
				getController().newReading(reading);
				setWeight(reading);
			}
		});
        
        // With the same parameters as weight, height accepts 0 to 9.9 with two decimal places.
        m_height = new PatientRecordReading("Height", null, false, true, new DoubleFormatter(0, 9.9, 2), resources);
        // Mirrors the weight listener: a manual HeightReading stamped with the current time goes
        // to the controller and then into the display, which also recalculates BMI.
        m_height.addNewValueListener(new NewValueListener()
		{
			@Override
			public void newValue(NewValueEvent evt)
			{
				logger.debug("New value: "+evt.getValue());
				HeightReading reading = new HeightReading(getPatient(), System.currentTimeMillis(), Double.parseDouble(evt.getValue()), EntryMethod.MANUAL);
				getController().newReading(reading);
				setHeight(reading);
			}
		});
        
        // Fixed size for the BMI field, so its width does not follow its text.
        Dimension dim = new Dimension(50, 19);
        
        bmiField = new JTextField();
		// '--' is the same placeholder setBMI shows when either reading cannot be parsed.
		bmiField.setText("--");
		bmiField.setEditable(false);
		bmiField.setMinimumSize(dim);
		bmiField.setPreferredSize(dim);
		
		medsOptionPane = new MedicationsOptionPane();
		
		medsButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// Shallow snapshot of the patient's list, holding the same Medication objects,
				// taken before the dialog opens so that cancelling can put the list back as it
				// was.
				ArrayList<Medication> oldMeds = new ArrayList<Medication>();
				for (Medication m : getController().getPatient().getMedications())
				{
					oldMeds.add(m);
				}
				logger.debug(oldMeds.size()+" medications before");
				medsOptionPane.setMedications(getController().getPatient().getMedications());
				// Modal with no parent; closing the window returns CLOSED_OPTION, which falls into
				// the cancel branch like Cancel does.
				int reply = JOptionPane.showOptionDialog(null, medsOptionPane, resources.getString("medications"),
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
				logger.debug("reply: "+reply);
				if (reply == JOptionPane.OK_OPTION)
				{
					// On OK the pane's list goes through the controller as a MEDICATIONS field
					// update rather than being set on the patient directly.
					ArrayList<Medication> meds = medsOptionPane.getMedications();
					getController().updateField(PatientFields.MEDICATIONS, meds);
				}
				else
				{
					// restore the list as it was before the dialog was opened
					getController().getPatient().setMedications(oldMeds);
				}
				logger.debug(getController().getPatient().getMedications().size()+" medications after");
			}
		});
		
		// Placed after medsOptionPane is created because setEditable also sets the pane's editable
		// state; both readings become editable here too.
		setEditable(true);
        
      //Weight and Height Panel
      		JPanel WHPanel = new JPanel(new GridBagLayout());
      		WHPanel.setOpaque(false);
      		WHPanel.setBorder(LineBorder.createGrayLineBorder());
      		WHPanel.add(m_weight.getLabel(), Utils.getGridBagConstraints(m_weight.getLabel(), 0, 0, 1, 1, GridBagConstraints.EAST));
      		WHPanel.add(m_weight.getField().getField(), Utils.getGridBagConstraints(m_weight.getField().getField(), 1, 0, 1, 1, GridBagConstraints.WEST));
      		WHPanel.add(m_weight.getField().getButton(), Utils.getGridBagConstraints(m_weight.getField().getButton(), 2, 0, 1, 1, GridBagConstraints.WEST, new Insets(2,7,2,2)));
      		WHPanel.add(m_weight.getLight(), Utils.getGridBagConstraints(m_weight.getLight(), 3, 0, 1, 1, GridBagConstraints.CENTER));
      		WHPanel.add(m_height.getLabel(), Utils.getGridBagConstraints(m_height.getLabel(), 0, 1, 1, 1, GridBagConstraints.EAST));
      		WHPanel.add(m_height.getField().getField(), Utils.getGridBagConstraints(m_height.getField().getField(), 1, 1, 1, 1, GridBagConstraints.WEST));
      		WHPanel.add(m_height.getField().getButton(), Utils.getGridBagConstraints(m_height.getField().getButton(), 2, 1, 1, 1, GridBagConstraints.WEST, new Insets(2,7,2,2)));
      		WHPanel.add(m_height.getLight(), Utils.getGridBagConstraints(m_height.getLight(), 3, 1, 1, 1, GridBagConstraints.CENTER));
      		WHPanel.add(bmiLabel, Utils.getGridBagConstraints(bmiLabel, 0, 2, 1, 1, GridBagConstraints.EAST));
      		WHPanel.add(bmiField, Utils.getGridBagConstraints(bmiField, 1, 2, 1, 1, GridBagConstraints.WEST));
        
        
        //GlucoseMeterPanel
		JPanel glucMeterPanel = createGlucoseMeterPanel();
		
		// Outer column holds this box, the medications button and the meter box on rows 0 to 2;
		// the meter box gets a smaller vertical weight (0.33 against 0.5).
		add(WHPanel, Utils.getGridBagConstraints(WHPanel, 0, 0, 1, 1, GridBagConstraints.WEST, new Insets(2,2,2,2), GridBagConstraints.HORIZONTAL, 0.5, 0.5));
		add(medsButton, Utils.getGridBagConstraints(medsButton, 0, 1, 1, 1, GridBagConstraints.WEST, new Insets(2,2,2,2), GridBagConstraints.HORIZONTAL, 0.5, 0.5));
		add(glucMeterPanel, Utils.getGridBagConstraints(glucMeterPanel, 0, 2, 1, 1, GridBagConstraints.WEST, new Insets(2,2,2,2), GridBagConstraints.HORIZONTAL, 0.5, 0.33));
    }
	
	private JPanel createGlucoseMeterPanel()
	{
		JPanel glucMeterPanel = new JPanel(new GridBagLayout());
		TitledBorder glucoseBorder = new TitledBorder(LineBorder.createGrayLineBorder(), resources.getString("glucose_meter"));
		// The title sits on the left for left-to-right locales and on the right otherwise.
		glucoseBorder.setTitleJustification(I18N.ORIENTATION.isLeftToRight() ? TitledBorder.LEFT : TitledBorder.RIGHT);
		
		glucMeterPanel.setOpaque(false);
		glucMeterPanel.setBorder(glucoseBorder);
		
		JLabel manuLabel = new JLabel(resources.getString("manufacturer"));
		glucose_manufacturerField = new JTextField();
		glucose_manufacturerField.setEditable(false);
		
		JLabel modLabel = new JLabel(resources.getString("model"));
		glucose_modelField = new JTextField();
		glucose_modelField.setEditable(false);
		
		JLabel serLabel = new JLabel(resources.getString("serial_number"));
		glucose_serialNumberField = new JTextField();
		glucose_serialNumberField.setEditable(false);
		
		glucMeterPanel.add(manuLabel, Utils.getGridBagConstraints(manuLabel, 0, 2, GridBagConstraints.EAST));
		// weightx 1.0 with horizontal fill lets each read-only field take the width left beside
		// its label.
		glucMeterPanel.add(glucose_manufacturerField, Utils.getGridBagConstraints(glucose_manufacturerField, 1, 2, 1, 1, GridBagConstraints.WEST, new Insets(2,2,2,2), GridBagConstraints.HORIZONTAL, 1.0, 0.0));
		glucMeterPanel.add(modLabel, Utils.getGridBagConstraints(modLabel, 0, 3, GridBagConstraints.EAST));
		glucMeterPanel.add(glucose_modelField, Utils.getGridBagConstraints(glucose_modelField, 1, 3, 1, 1, GridBagConstraints.WEST, new Insets(2,2,2,2), GridBagConstraints.HORIZONTAL, 1.0, 0.0));
		glucMeterPanel.add(serLabel, Utils.getGridBagConstraints(serLabel, 0, 4, GridBagConstraints.EAST));
		glucMeterPanel.add(glucose_serialNumberField, Utils.getGridBagConstraints(glucose_serialNumberField, 1, 4, 1, 1, GridBagConstraints.WEST, new Insets(2,2,2,2), GridBagConstraints.HORIZONTAL, 1.0, 0.0));
		
		return glucMeterPanel;
	}
	
	@Override
	public void setPatient(Patient patient)
	{
		// The fields are cleared, then the glucose meter is fetched asynchronously; for a patient
		// with none the session passes on no reply, so they stay blank.
		setGlucoseMeter(null);
		// The patient must be non-null, because its id is read here at once.
		OtherDataRequest odr = new OtherDataRequest(DataRequestType.CURRENT_GLUCOSE_METER, patient.getId());
		DataListener dl = new DataListener()
		{
			@Override
			public void handleData(Serializable d)
			{
				if (d == null) return;
				// The reply is cast to GlucoseMeter, so this request type has to answer with that
				// class.
				setGlucoseMeter((GlucoseMeter) d);
			}
		};
		// Returns without waiting; the listener above fills the fields whenever the data arrives.
		controller.getSession().sendDataRequest(odr, dl);
		// Loads the new patient's list into the shared pane, so the dialog starts from it.
		ArrayList<Medication> meds = patient.getMedications();
		medsOptionPane.setMedications(meds);
	}

	/**
	 * Called by the weight listener and from outside; each update derives BMI again from both
	 * displayed values.
	 */
	public void setWeight(WeightReading weight)
	{
		m_weight.updateReading(weight);
		setBMI();
	}

	public void setHeight(HeightReading height)
	{
		m_height.updateReading(height);
		setBMI();
	}

	/**
	 * Reads both displayed values back as text, so BMI always matches what is shown; for example,
	 * 70 and 1.75 go to Utils.calcBodyMassIndex and the result is printed with two decimals, while
	 * unparseable text such as '--' or an empty string shows '--'.
	 */
	private void setBMI()
	{
		try
		{
			double m_wt = Double.parseDouble(m_weight.getValue());
			double m_ht = Double.parseDouble(m_height.getValue());
			bmiField.setText(String.format("%.2f", Utils.calcBodyMassIndex(m_wt, m_ht)));
		}
		catch (NumberFormatException e)
		{
			bmiField.setText("--");
		}
	}
	
	@Override
	public void setEditable(boolean editable)
	{
		logger.debug("Setting WeightHeightMedsPanel editable: "+editable);
		this.editable = editable;
		m_height.setEditable(editable);
		m_weight.setEditable(editable);
		medsOptionPane.setEditable(editable);
	}
	
	/**
	 * Enables or disables only the button, whatever the editable state.
	 */
	public void setMedicationsEnabled(boolean enabled)
	{
		medsButton.setEnabled(enabled);
	}
	
	@Override
	public boolean isEditable()
	{
		return editable;
	}
	
	private void setGlucoseMeter(GlucoseMeter glucoseMeter)
	{
		// Null clears all three fields, as setPatient does before each request.
		if (glucoseMeter == null)
		{
			glucose_manufacturerField.setText(null);
			glucose_modelField.setText(null);
			glucose_serialNumberField.setText(null);
		}
		else
		{
			glucose_manufacturerField.setText(glucoseMeter.getManufacturer());
			glucose_modelField.setText(glucoseMeter.getModel());
			glucose_serialNumberField.setText(glucoseMeter.getSerialNumber());
		}
	}
}
