/*
 * Displays a patient's diabetes details in four stacked, titled sections: diabetes type and date
 * of diagnosis, current insulin pump, glucose meter, and last retinal screening. setPatient fills
 * the type, diagnosis date and screening date straight from the Patient, empties the pump and
 * meter sections, then sends two data requests whose replies fill those sections through
 * setInsulinPump and setGlucoseMeter. Each editable control forwards its new value to the
 * controller as soon as it changes: patient values go through updateField, and pump values go
 * through updateInsulinPumpField together with the pump held in m_insulinPump. Pump controls stay
 * disabled while no pump is set, and the manufacturer, model and serial fields of both devices are
 * read-only.
 */
package org.galvilio.clients.home.displaypanels;

import com.lavantech.gui.comp.DateTimePicker;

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
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.DataListener;
import org.galvilio.clients.I18N;
import org.galvilio.clients.gui.DatePicker;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.shared.DiabetesType;
import org.galvilio.shared.GlucoseMeter;
import org.galvilio.shared.InsulinPump;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;
import org.galvilio.shared.datarequests.DataRequestType;
import org.galvilio.shared.datarequests.OtherDataRequest;
import org.galvilio.shared.fields.InsulinPumpFields;
import org.galvilio.shared.fields.PatientFields;

public class DataDiabetesPanel extends JPanel
{
    /** The logger for messages. */
    private static final Logger logger =
        Logger.getLogger(DataDiabetesPanel.class);

    /** Serialisation UID. */
    private static final long serialVersionUID = 1L;
    /**
     * Its entries are DiabetesType values led by null, so a patient without a type shows an empty
     * selection.
     */
    private JComboBox diabetesTypeCombo = null;
    private DatePicker dateOfDiagnosisPicker = null;
    private DatePicker startDatePicker = null;
    private JTextField manufacturerField = null;
    private JTextField modelField = null;
    private JTextField serialNumberField = null;
    private JTextField glucose_manufacturerField = null;
    private JTextField glucose_modelField = null;
    private JTextField glucose_serialNumberField = null;
    /**
     * Holds the pump's insulin name and is enabled only while a pump is loaded.
     */
    private JComboBox insulinCombo = null;
    /**
     * Follows the same rules as insulinCombo, for the pump's infusion set name.
     */
    private JComboBox infusionSetCombo = null;
    /**
     * Built at declaration rather than in init; like the diagnosis picker, it starts on the
     * current date from new GregorianCalendar() until setPatient sets it.
     */
    private DatePicker lastRetinalScreeningPicker =
        new DatePicker(new GregorianCalendar());

    /**
     * The pump now shown, or null when there is none; the pump listeners read it when an event
     * fires and pass it with each changed field.
     */
    private InsulinPump m_insulinPump = null;

    /**
     * Receives every edit and supplies the client session used for the pump and meter requests.
     */
    private HomeGuiController controller = null;
    /**
     * Source of all label and title text; getString throws MissingResourceException for an absent
     * key, so every key looked up in init must exist.
     */
    private ResourceBundle resources = null;

    /**
     * Both fields are stored before init runs, because init reads resources for every label.
     */
    public DataDiabetesPanel(HomeGuiController controller, ResourceBundle resources)
    {
        setOpaque(false);
        this.controller = controller;
        this.resources = resources;

        init();
    }

    /**
     * Builds the controls, attaches the listeners, lays out the four sections from top to bottom,
     * then puts the pump and meter sections into their empty state.
     */
    private void init()
    {
        // Top - Diabetes panel
        JLabel diabetesTypeLabel =
            new JLabel(resources.getString("type_of_diabetes"));
        diabetesTypeCombo =
            new JComboBox(new DiabetesType[]{null,
                                             DiabetesType.UNKNOWN,
                                             DiabetesType.TYPE_1,
                                             DiabetesType.TYPE_2,
                                             DiabetesType.SECONDARY});
        JLabel dateOfDiagnosisLabel =
            new JLabel(resources.getString("date_of_diagnosis"));
        dateOfDiagnosisPicker = new DatePicker(new GregorianCalendar());
        dateOfDiagnosisPicker.setEditable(false);

        // Insulin pump panel
        JLabel startDateLabel = new JLabel(resources.getString("start_date"));
        // Stays disabled until setInsulinPump receives a pump.
        startDatePicker = new DatePicker(new GregorianCalendar());
        startDatePicker.setEnabled(false);
        JLabel manufacturerLabel =
            new JLabel(resources.getString("manufacturer"));
        manufacturerField = new JTextField();
        // The three pump text fields are display-only; only the start date, insulin and infusion
        // set feed changes back to the controller.
        manufacturerField.setEditable(false);
        JLabel modelLabel = new JLabel(resources.getString("model"));
        modelField = new JTextField();
        modelField.setEditable(false);
        JLabel serialNumberLabel =
            new JLabel(resources.getString("serial-number"));
        serialNumberField = new JTextField();
        serialNumberField.setEditable(false);
        JLabel insulinLabel =
            new JLabel(resources.getString("insulin_in_pump"));
        // The insulin and infusion set choices are fixed lists, spelt as InsulinType and the
        // stored pumps spell them.
        insulinCombo =
            new JComboBox(new String[]{null,
                                       "Novorapid",
                                       "Humalog",
                                       "Apidra"});
        JLabel infusionSetLabel =
            new JLabel(resources.getString("infusion_set"));
        infusionSetCombo =
            new JComboBox(new String[]{null,
                                       "Rapid D",
                                       "Flexlink",
                                       "Tenderlink"});

        // Listeners
        diabetesTypeCombo.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent event)
            {
                logger.debug("New selection: " + event.getSource().toString());

                DiabetesType item = (DiabetesType) event.getItem();
                controller.updateField(PatientFields.DIABETES_TYPE, item);
            }
        });
        dateOfDiagnosisPicker.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                logger.debug("New selection: " + event.getSource().toString());

                // The event source is cast to DateTimePicker, so each DatePicker given this kind
                // of listener must be one.
                Date date = ((DateTimePicker) event.getSource()).getDate();
                controller.updateField(PatientFields.DATE_OF_DIAGNOSIS, date);
            }
        });
        startDatePicker.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                logger.debug("New selection: " + event.getSource().toString());

                Date date = ((DateTimePicker) event.getSource()).getDate();
                // m_insulinPump is read when the event fires, so the update names whichever pump
                // setInsulinPump stored last.
                controller.updateInsulinPumpField(m_insulinPump,
                                                  InsulinPumpFields.START_DATE,
                                                  date);
            }
        });
        insulinCombo.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent event)
            {
                logger.debug("New selection: " + event.getSource().toString());

                // Reads the combo's current selection rather than the event's item, so both the
                // DESELECTED and SELECTED events of one change send the new value.
                String value = (String) ((JComboBox) event.getSource()).getSelectedItem();
                controller.updateInsulinPumpField(m_insulinPump,
                                                  InsulinPumpFields.INSULIN,
                                                  value);
            }
        });
        infusionSetCombo.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent event)
            {
                logger.debug("New selection: " + event.getSource().toString());

                String value = (String) ((JComboBox) event.getSource()).getSelectedItem();
                controller.updateInsulinPumpField(m_insulinPump,
                                                  InsulinPumpFields.INFUSION_SET,
                                                  value);
            }
        });
        lastRetinalScreeningPicker.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                logger.debug("New selection: " + event.getSource().toString());

                Date date = ((DateTimePicker) event.getSource()).getDate();
                // Stored as a patient field, not as a pump field, even though it sits in its own
                // section.
                controller.updateField(PatientFields.LAST_RETINAL_SCREENING,
                                       date);
            }
        });

        JPanel diabetesPanel = new JPanel(new GridBagLayout());
        TitledBorder diabetesBorder =
            new TitledBorder(LineBorder.createGrayLineBorder(),
                             resources.getString("diabetes"));
        // Puts titles on the left for left-to-right orientation and on the right otherwise,
        // following I18N.ORIENTATION.
        diabetesBorder.setTitleJustification(I18N.ORIENTATION.isLeftToRight() ? TitledBorder.LEFT : TitledBorder.RIGHT);
        {
            diabetesPanel.setOpaque(false);
            diabetesPanel.setBorder(diabetesBorder);
            // Labels sit in column 0 anchored EAST, beside their inputs in column 1, which take
            // all spare width through a weightx of 1.0.
            diabetesPanel.add(diabetesTypeLabel, Utils.getGridBagConstraints(diabetesTypeLabel, 0, 0, GridBagConstraints.EAST));
            diabetesPanel.add(diabetesTypeCombo,
                              Utils.getGridBagConstraints(diabetesTypeCombo, 1, 0, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0));
            diabetesPanel.add(dateOfDiagnosisLabel, Utils.getGridBagConstraints(dateOfDiagnosisLabel, 0, 1, GridBagConstraints.EAST));
            diabetesPanel.add(dateOfDiagnosisPicker,
                              Utils.getGridBagConstraints(dateOfDiagnosisPicker, 1, 1, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0));
        }

        JPanel insulinPumpPanel = new JPanel(new GridBagLayout());
        TitledBorder insulinPumpBorder =
            new TitledBorder(LineBorder.createGrayLineBorder(),
                             resources.getString("insulin_pump"));
        insulinPumpBorder.setTitleJustification(I18N.ORIENTATION.isLeftToRight() ? TitledBorder.LEFT : TitledBorder.RIGHT);
        {
            insulinPumpPanel.setOpaque(false);
            insulinPumpPanel.setBorder(insulinPumpBorder);
            insulinPumpPanel.add(startDateLabel, Utils.getGridBagConstraints(startDateLabel, 0, 0, GridBagConstraints.EAST));
            insulinPumpPanel.add(startDatePicker,
                                 Utils.getGridBagConstraints(startDatePicker, 1, 0, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0));
            // Rows jump from 0 to 2; GridBagLayout gives an unused row no height, so no gap
            // appears.
            insulinPumpPanel.add(manufacturerLabel, Utils.getGridBagConstraints(manufacturerLabel, 0, 2, GridBagConstraints.EAST));
            insulinPumpPanel.add(manufacturerField,
                                 Utils.getGridBagConstraints(manufacturerField, 1, 2, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0));
            insulinPumpPanel.add(modelLabel, Utils.getGridBagConstraints(modelLabel, 0, 3, GridBagConstraints.EAST));
            insulinPumpPanel.add(modelField, Utils.getGridBagConstraints(modelField, 1, 3, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0));
            insulinPumpPanel.add(serialNumberLabel, Utils.getGridBagConstraints(serialNumberLabel, 0, 4, GridBagConstraints.EAST));
            insulinPumpPanel.add(serialNumberField,
                                 Utils.getGridBagConstraints(serialNumberField, 1, 4, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0));
            insulinPumpPanel.add(insulinLabel, Utils.getGridBagConstraints(insulinLabel, 0, 5, GridBagConstraints.EAST));
            insulinPumpPanel.add(insulinCombo,
                                 Utils.getGridBagConstraints(insulinCombo, 1, 5, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0));
            insulinPumpPanel.add(infusionSetLabel, Utils.getGridBagConstraints(infusionSetLabel, 0, 6, GridBagConstraints.EAST));
            insulinPumpPanel.add(infusionSetCombo,
                                 Utils.getGridBagConstraints(infusionSetCombo, 1, 6, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0));
        }

        // Retinal screening panel
        JLabel lastRetinalScreeningLabel =
            new JLabel(resources.getString("last_retinal_screening"));
        JPanel retinalScreeningPanel = new JPanel(new GridBagLayout());
        retinalScreeningPanel.setOpaque(false);
        lastRetinalScreeningPicker.setEditable(false);
        // Unlike the other three borders, this title keeps TitledBorder's default position
        // whatever the orientation.
        retinalScreeningPanel.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),
                                                         resources.getString("retinal-screening")));
        retinalScreeningPanel.add(lastRetinalScreeningLabel,
                                  Utils.getGridBagConstraints(lastRetinalScreeningLabel, 0, 0, GridBagConstraints.EAST));
        retinalScreeningPanel.add(lastRetinalScreeningPicker,
                                  Utils.getGridBagConstraints(lastRetinalScreeningPicker, 1, 0, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0));

        // Glucose meter panel
        JPanel glucoseMeterPanel = createGlucoseMeterPanel();

        setLayout(new GridBagLayout());
        // The sections fill rows 0 to 3. Their weighty values (.33 three times and .2) total 1.19
        // and split spare height in proportion: with 119 spare pixels, the first three rows get 33
        // each and the screening row gets 20. HORIZONTAL fill keeps each section at its preferred
        // height, so the extra space sits around it.
        add(diabetesPanel,
            Utils.getGridBagConstraints(diabetesPanel, 0, 0, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, .5, .33));
        add(insulinPumpPanel,
            Utils.getGridBagConstraints(insulinPumpPanel, 0, 1, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, .5, .33));
        add(glucoseMeterPanel,
            Utils.getGridBagConstraints(glucoseMeterPanel, 0, 2, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, .5, .33));
        add(retinalScreeningPanel,
            Utils.getGridBagConstraints(retinalScreeningPanel, 0, 3, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1d, .2));

        // Fill the panels with initial values
        setInsulinPump(null);
        setGlucoseMeter(null);
    }

    /**
     * Builds the read-only meter section and assigns the three glucose_ fields that
     * setGlucoseMeter uses, so init must call it before setGlucoseMeter(null). It reuses rows 2 to
     * 4, matching the pump section.
     */
    private JPanel createGlucoseMeterPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        TitledBorder border =
            new TitledBorder(LineBorder.createGrayLineBorder(),
                             resources.getString("glucose_meter"));
        border.setTitleJustification(I18N.ORIENTATION.isLeftToRight() ? TitledBorder.LEFT : TitledBorder.RIGHT);
        {
            panel.setOpaque(false);
            panel.setBorder(border);

            // Create components
            JLabel manufacturerLabel =
                new JLabel(resources.getString("manufacturer"));
            glucose_manufacturerField = new JTextField();
            glucose_manufacturerField.setEditable(false);
            JLabel modelLabel = new JLabel(resources.getString("model"));
            glucose_modelField = new JTextField();
            glucose_modelField.setEditable(false);
            JLabel serialNumberLabel =
                new JLabel(resources.getString("serial-number"));
            glucose_serialNumberField = new JTextField();
            glucose_serialNumberField.setEditable(false);

            // Add components
            panel.add(manufacturerLabel, Utils.getGridBagConstraints(manufacturerLabel, 0, 2, GridBagConstraints.EAST));
            panel.add(glucose_manufacturerField,
                      Utils.getGridBagConstraints(glucose_manufacturerField, 1, 2, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0));
            panel.add(modelLabel, Utils.getGridBagConstraints(modelLabel, 0, 3, GridBagConstraints.EAST));
            panel.add(glucose_modelField,
                      Utils.getGridBagConstraints(glucose_modelField, 1, 3, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0));
            panel.add(serialNumberLabel, Utils.getGridBagConstraints(serialNumberLabel, 0, 4, GridBagConstraints.EAST));
            panel.add(glucose_serialNumberField,
                      Utils.getGridBagConstraints(glucose_serialNumberField, 1, 4, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 1.0, 0));
        }

        return panel;
    }

    /**
     * patient must not be null, because it is dereferenced at once. A null date or type clears the
     * matching control.
     */
    void setPatient(Patient patient)
    {
        // When the patient is selected, this panel should reflect the data
        Date lastRetinalScreening = patient.getLastRetinalScreening();
        if (lastRetinalScreening != null)
        {
            lastRetinalScreeningPicker.setDate(lastRetinalScreening);
        }
        else
        {
            lastRetinalScreeningPicker.setDate(null);
        }

        // setSelectedItem fires the combo's item listener when the value differs, so loading a
        // patient can send its own type back through updateField.
        DiabetesType diabetesType = patient.getDiabetesType();
        if (diabetesType != null)
        {
            diabetesTypeCombo.setSelectedItem(diabetesType);
        }
        else
        {
            diabetesTypeCombo.setSelectedItem(null);
        }

        Date dateOfDiagnosis = patient.getDateOfDiagnosis();
        if (dateOfDiagnosis != null)
        {
            dateOfDiagnosisPicker.setDate(dateOfDiagnosis);
        }
        else
        {
            dateOfDiagnosisPicker.setDate(null);
        }

        // The pump and meter are requested separately, each with its own listener, so the two
        // replies may arrive in either order. Both sections are cleared first, as no reply comes
        // for a patient without a pump or meter.
        setInsulinPump(null);
        setGlucoseMeter(null);
        // Both requests are keyed by patient.getId(); this first one asks for the current insulin
        // pump.
        OtherDataRequest odr =
            new OtherDataRequest(DataRequestType.CURRENT_INSULIN_PUMP,
                                 patient.getId());
        DataListener listener = new DataListener()
        {
            @Override
            public void handleData(Serializable data)
            {
                // A null reply returns early, leaving the section that setPatient cleared.
                if (data == null)
                {
                    return;
                }

                setInsulinPump((InsulinPump) data);
            }
        };

        // The reply is delivered to handleData, which casts it to InsulinPump, so a reply of any
        // other type would throw ClassCastException there.
        controller.getClient().getSession().sendDataRequest(odr, listener);

        odr =
                new OtherDataRequest(DataRequestType.CURRENT_GLUCOSE_METER,
                                     patient.getId());
        // Reassigning the local variable leaves the listener already passed with the pump request
        // unchanged.
        listener = new DataListener()
        {
            @Override
            public void handleData(Serializable data)
            {
                // As with the pump, a null reply leaves the meter's details cleared.
                if (data == null)
                {
                    return;
                }

                setGlucoseMeter((GlucoseMeter) data);
            }
        };

        controller.getClient().getSession().sendDataRequest(odr, listener);
    }

    /**
     * Stores the pump before touching any control, so item events fired by the setSelectedItem
     * calls below pass this pump, not the previous one, to updateInsulinPumpField.
     */
    private void setInsulinPump(InsulinPump insulinPump)
    {
        m_insulinPump = insulinPump;

        if (insulinPump != null)
        {
            if (insulinPump.getStartDate() != null)
            {
                startDatePicker.setDate(insulinPump.getStartDate());
            }
            else
            {
                startDatePicker.setDate(null);
            }
            // A loaded pump enables its three editable controls.
            startDatePicker.setEnabled(true);

            insulinCombo.setEnabled(true);
            infusionSetCombo.setEnabled(true);

            manufacturerField.setText(insulinPump.getManufacturer());
            modelField.setText(insulinPump.getModel());
            serialNumberField.setText(insulinPump.getSerialNumber());

            // JComboBox.setSelectedItem leaves a non-editable combo's selection unchanged for a
            // value not in its list. For example, a pump whose insulin is spelt differently from
            // the three entries keeps the previous selection, which after setPatient is the empty
            // null entry.
            insulinCombo.setSelectedItem(insulinPump.getInsulin());
            infusionSetCombo.setSelectedItem(insulinPump.getInfusionSet());
        }
        else
        {
            // With no pump, every control is emptied, and the combos are reset before being
            // disabled.
            startDatePicker.setDate(null);
            startDatePicker.setEnabled(false);

            manufacturerField.setText(null);
            modelField.setText(null);
            serialNumberField.setText(null);

            insulinCombo.setSelectedItem(null);
            infusionSetCombo.setSelectedItem(null);

            insulinCombo.setEnabled(false);
            infusionSetCombo.setEnabled(false);
        }
    }

    /**
     * Unlike the pump, the meter is not kept in a field, since none of its controls can be edited;
     * a null meter empties the three fields and returns.
     */
    private void setGlucoseMeter(GlucoseMeter meter)
    {
        if (meter == null)
        {
            glucose_manufacturerField.setText(null);
            glucose_modelField.setText(null);
            glucose_serialNumberField.setText(null);

            return;
        }

        glucose_manufacturerField.setText(meter.getManufacturer());
        glucose_modelField.setText(meter.getModel());
        glucose_serialNumberField.setText(meter.getSerialNumber());
    }
}
