/*
 * Shows a patient's diabetes data in one Swing panel: the latest blood glucose reading, the
 * target, minimum and maximum glucose levels, the average blood glucose, two insulin ratio
 * entries, the basal and bolus amounts, the insulin totals for the three days before the panel was
 * built, and the last retinal screening date. The constructor builds the components, stacks four
 * titled sub-panels vertically and attaches listeners. When the user enters a value, a listener
 * builds a reading marked MANUAL with the current time, passes it to the controller, then
 * redisplays it through the same public setter that outside code calls. Calculated values arrive
 * through setAverageBGLReadings and setBasalBolus and are marked AUTOMATIC. `initResources` must
 * run before anything reads `resources`, which is why the lights are created only after it.
 */
package org.galvilio.clients.gp.displaypanels;

import com.lavantech.gui.comp.DateTimePicker;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.DisplayPanel;
import org.galvilio.clients.gp.PatientRecordController;
import org.galvilio.clients.gui.DatePicker;
import org.galvilio.clients.gui.EntryMethodLight;
import org.galvilio.clients.gui.LockableTextField;
import org.galvilio.clients.gui.NewValueEvent;
import org.galvilio.clients.gui.NewValueListener;
import org.galvilio.clients.gui.PatientRecordReading;
import org.galvilio.readings.BloodGlucoseProfileReading;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.readings.EntryMethod;
import org.galvilio.readings.InsulinBGLReading;
import org.galvilio.readings.InsulinCHOReading;
import org.galvilio.shared.BloodGlucoseProfile;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;
import org.galvilio.shared.fields.PatientFields;

/**
 * Each displayed value sits next to an EntryMethodLight that shows how the value was entered; a
 * setter clears a value by setting its light's entry method to null, and the legend labels that
 * look "unknown".
 */
public class DiabetesDisplayPanel extends DisplayPanel{

    private final static Logger logger = Logger.getLogger(DiabetesDisplayPanel.class);
    
    private static final long serialVersionUID = 1L;

    /**
     * The latest, target, minimum and maximum fields are built with `true` and the average field
     * with `false`; setEditable also forces the average field to stay non-editable.
     */
    private LockableTextField latestBGField;
    private EntryMethodLight latestBGLight;
    
    private LockableTextField targetBGField;
    private EntryMethodLight targetBGLight;
    
    private LockableTextField minimumBGField;
    private EntryMethodLight minimumBGLight;
    
    private LockableTextField maximumBGField;
    private EntryMethodLight maximumBGLight;

    private LockableTextField averageBGReadingsField;
    private EntryMethodLight averageBGReadingsLight;
    
    /**
     * Each entry raises a NewValueEvent whose text goes through Utils.encodeRatio before it is
     * stored as a reading.
     */
    private PatientRecordReading insulinCHO = null, insulinBGL = null;

    /**
     * These are plain JTextFields that are made non-editable in the constructor and filled only by
     * setBasalBolus, so setEditable leaves them alone.
     */
    private JTextField basalField, foodBolusField, correctionBolusField;
    private EntryMethodLight basalLight, foodBolusLight, correctionBolusLight;
    
    /**
     * They hold the insulin totals for one, two and three days before the date the panel was
     * constructed, matching the labels built from that date.
     */
    private JTextField day1Field, day2Field, day3Field;
    private EntryMethodLight day1Light, day2Light, day3Light;
    
    /**
     * Its action listener reads the chosen date by treating the event source as a DateTimePicker.
     */
    private DatePicker lastRetinalScreeningPicker;
    
    /**
     * The text fields exist before the resources load, but every light starts as null and is
     * created only after initResources, because EntryMethodLight and PatientRecordReading both
     * take the loaded resources.
     */
    public DiabetesDisplayPanel(PatientRecordController controller) {
        super(new GridBagLayout(), controller);
        
        this.basalField = new JTextField(5);
        this.basalLight = null;
        this.foodBolusField = new JTextField(5);
        this.foodBolusLight = null;
        this.correctionBolusField = new JTextField(5);
        this.correctionBolusLight = null;
        
        this.day1Field = new JTextField(5);
        this.day1Light = null;
        this.day2Field = new JTextField(5);
        this.day2Light = null;
        this.day3Field = new JTextField(5);
        this.day3Light = null;

        
        this.latestBGField = new LockableTextField(true, null);
        this.latestBGLight = null;
        this.targetBGField = new LockableTextField(true, null);
        this.targetBGLight = null;
        this.minimumBGField = new LockableTextField(true, null);
        this.minimumBGLight = null;
        this.maximumBGField = new LockableTextField(true, null);
        this.maximumBGLight = null;
        this.averageBGReadingsField = new LockableTextField(false, null);
        this.averageBGReadingsLight = null;

        
        this.lastRetinalScreeningPicker = new DatePicker(new GregorianCalendar());
        
        // Fixed preferred size of 350x440; the sub-panels below share this space according to
        // their weights.
        setPreferredSize(new Dimension(350, 440));

        // intialise the resources, required for the constructor of PatientRecordReading
        initResources("org.galvilio.clients.gp.displaypanels.resources.DiabetesDisplayPanelResources");
        
        // insulin CHO and BGL entries
        this.insulinCHO = new PatientRecordReading(resources.getString("insulin_cho"), null, null, resources);
        // Both entries start with no reading and show one only after setInsulinCHO or
        // setInsulinBGL is called.
        this.insulinBGL = new PatientRecordReading(resources.getString("insulin_bgl"), null, null, resources);

        // insulin
        JLabel basalLabel = new JLabel(resources.getString("basal"));
        JLabel foodBolusLabel = new JLabel(resources.getString("food_bolus"));
        JLabel correctionBolusLabel = new JLabel(resources.getString("correction_bolus"));

        
        // blood glucose
        JLabel latestBGLabel = new JLabel(resources.getString("latest_bgl"));
        this.latestBGLight = new EntryMethodLight(resources);
        
        JLabel targetBGLabel = new JLabel(resources.getString("target_bgl"));
        this.targetBGLight = new EntryMethodLight(resources);
        
        JLabel minimumBGLabel = new JLabel(resources.getString("minimum_bgl"));
        this.minimumBGLight = new EntryMethodLight(resources);
        
        JLabel maximumBGLabel = new JLabel(resources.getString("maximum_bgl"));
        this.maximumBGLight = new EntryMethodLight(resources);
        
        JLabel averageBGLabel = new JLabel(resources.getString("average_bg_day"));
        this.averageBGReadingsLight = new EntryMethodLight(resources);

        // last retinal screening
        JLabel lastRetinalScreeningLabel = new JLabel(resources.getString("last_retinal_screening"));

        // determine the date of the readings
        Calendar cal = Calendar.getInstance();
        // Each add of -1 steps back one more day from now, so a panel built on the 10th labels its
        // rows with the 9th, 8th and 7th; the dates are computed once, here, and are never
        // refreshed.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date day1 = cal.getTime();
        JLabel day1Label = new JLabel("Total insulin " + Utils.formatDate(day1));
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date day2 = cal.getTime();
        JLabel day2Label = new JLabel("Total insulin " + Utils.formatDate(day2));
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date day3 = cal.getTime();
        JLabel day3Label = new JLabel("Total insulin " + Utils.formatDate(day3));
        
        // initialise the bolus fields
        basalField.setEditable(false);
        // Bolus and daily total fields are outputs only; the user never types into them.
        foodBolusField.setEditable(false);
        correctionBolusField.setEditable(false);
        
        // initialise the insulin fields
        day1Field.setEditable(false);
        day2Field.setEditable(false);
        day3Field.setEditable(false);

        // calculate a standard dimension for the field components
        Dimension fieldDimension = new Dimension(50, 19);
        
        // initialise the bolus components
        this.basalField.setMinimumSize(fieldDimension);
        // Setting both the minimum and the preferred size to 50x19 keeps each field at that size
        // even when GridBagLayout falls back to minimum sizes in a tight container.
        this.basalField.setPreferredSize(fieldDimension);
        this.basalLight = new EntryMethodLight(resources);
        
        this.foodBolusField.setMinimumSize(fieldDimension);
        this.foodBolusField.setPreferredSize(fieldDimension);
        this.foodBolusLight = new EntryMethodLight(resources);
        
        this.correctionBolusField.setMinimumSize(fieldDimension);
        this.correctionBolusField.setPreferredSize(fieldDimension);
        this.correctionBolusLight = new EntryMethodLight(resources);

        // initialise the insulin components
        this.day1Field.setMinimumSize(fieldDimension);
        this.day1Field.setPreferredSize(fieldDimension);
        this.day1Light = new EntryMethodLight(resources);
        
        this.day2Field.setMinimumSize(fieldDimension);
        this.day2Field.setPreferredSize(fieldDimension);
        this.day2Light = new EntryMethodLight(resources);
        
        this.day3Field.setMinimumSize(fieldDimension);
        this.day3Field.setPreferredSize(fieldDimension);
        this.day3Light = new EntryMethodLight(resources);

        
        // Grid of six columns: a reading entry spans columns 0 to 2, then a label in column 3, a
        // field in column 4 and a light in column 5, so every value field lines up in column 4.
        JPanel insulinPanel = new JPanel(new GridBagLayout());
        insulinPanel.setOpaque(false);
        insulinPanel.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(), "Insulin"));
        
        // add the components to the insulin panel
        insulinPanel.add(this.insulinCHO, Utils.getGridBagConstraints(this.insulinCHO, 0, 0, 3, 1, GridBagConstraints.EAST));
        insulinPanel.add(basalLabel, Utils.getGridBagConstraints(basalLabel, 3, 0, 1, 1, GridBagConstraints.EAST));
        insulinPanel.add(this.basalField, Utils.getGridBagConstraints(this.basalField, 4, 0, 1, 1, GridBagConstraints.WEST));
        insulinPanel.add(this.basalLight, Utils.getGridBagConstraints(this.basalLight, 5, 0, 1, 1, GridBagConstraints.WEST));

        insulinPanel.add(this.insulinBGL, Utils.getGridBagConstraints(this.insulinBGL, 0, 1, 3, 1, GridBagConstraints.EAST));
        insulinPanel.add(foodBolusLabel, Utils.getGridBagConstraints(foodBolusLabel, 3, 1, 1, 1, GridBagConstraints.EAST));
        insulinPanel.add(this.foodBolusField, Utils.getGridBagConstraints(this.foodBolusField, 4, 1, 1, 1, GridBagConstraints.WEST));
        insulinPanel.add(this.foodBolusLight, Utils.getGridBagConstraints(this.foodBolusLight, 5, 1, 1, 1, GridBagConstraints.WEST));

        // With no reading entry in rows 2 to 5, the label spans columns 0 to 3 so its field still
        // lands in column 4.
        insulinPanel.add(correctionBolusLabel, Utils.getGridBagConstraints(correctionBolusLabel, 0, 2, 4, 1, GridBagConstraints.EAST));
        insulinPanel.add(correctionBolusField, Utils.getGridBagConstraints(this.correctionBolusField, 4, 2, 1, 1, GridBagConstraints.WEST));
        insulinPanel.add(this.correctionBolusLight, Utils.getGridBagConstraints(this.correctionBolusLight, 5, 2, 1, 1, GridBagConstraints.WEST));
        
        insulinPanel.add(day1Label, Utils.getGridBagConstraints(day1Label, 0, 3, 4, 1, GridBagConstraints.EAST));
        insulinPanel.add(this.day1Field, Utils.getGridBagConstraints(this.day1Field, 4, 3, 1, 1, GridBagConstraints.WEST));
        insulinPanel.add(this.day1Light, Utils.getGridBagConstraints(this.day1Light, 5, 3, 1, 1, GridBagConstraints.WEST));
        
        insulinPanel.add(day2Label, Utils.getGridBagConstraints(day2Label, 0, 4, 4, 1, GridBagConstraints.EAST));
        insulinPanel.add(this.day2Field, Utils.getGridBagConstraints(this.day2Field, 4, 4, 1, 1, GridBagConstraints.WEST));
        insulinPanel.add(this.day2Light, Utils.getGridBagConstraints(this.day2Light, 5, 4, 1, 1, GridBagConstraints.WEST));

        insulinPanel.add(day3Label, Utils.getGridBagConstraints(day3Label, 0, 5, 4, 1, GridBagConstraints.EAST));
        insulinPanel.add(this.day3Field, Utils.getGridBagConstraints(this.day3Field, 4, 5, 1, 1, GridBagConstraints.WEST));
        insulinPanel.add(this.day3Light, Utils.getGridBagConstraints(this.day3Light, 5, 5, 1, 1, GridBagConstraints.WEST));

        
        
        // add listeners to the 'LockableTextField', 'PatientRecordReading' and 'DateTimePicker' objects
        
        this.latestBGField.addNewValueListener(new NewValueListener() {
            // Text that Double.parseDouble cannot read throws NumberFormatException inside this
            // listener, before anything reaches the controller.
            public void newValue(NewValueEvent event) {
                System.out.println("New value: " + event.getValue());
                // The reading is stamped with the current time and MANUAL, so redisplaying it
                // through setLatestBloodGlucose turns the light to manual and shows today's date
                // and time.
                BloodGlucoseReading r = new BloodGlucoseReading(getPatient(), System.currentTimeMillis(), Double.parseDouble(event.getValue()), EntryMethod.MANUAL, -1);
                getController().newReading(r);
                setLatestBloodGlucose(r);
            }
        });

        // Target, minimum and maximum each pass all three current texts, so editing one value
        // resubmits the whole profile, and the unchanged values also get the new timestamp.
        this.targetBGField.addNewValueListener(new NewValueListener() {
            public void newValue(NewValueEvent event) {
                bglTargetUpdated(targetBGField.getText(), minimumBGField.getText(), maximumBGField.getText());
            }
        });

        this.minimumBGField.addNewValueListener(new NewValueListener() {
            public void newValue(NewValueEvent event) {
                bglTargetUpdated(targetBGField.getText(), minimumBGField.getText(), maximumBGField.getText());
            }
        });
        
        this.maximumBGField.addNewValueListener(new NewValueListener() {
            public void newValue(NewValueEvent event) {
                bglTargetUpdated(targetBGField.getText(), minimumBGField.getText(), maximumBGField.getText());
            }
        });
        
        this.insulinCHO.addNewValueListener(new NewValueListener() {
            public void newValue(NewValueEvent event) {
                System.out.println("New value: " + event.getValue());
                // The entered text is converted by Utils.encodeRatio, then sent to the controller
                // and echoed back into the entry through setInsulinCHO.
                InsulinCHOReading r = new InsulinCHOReading(getPatient(), System.currentTimeMillis(), Utils.encodeRatio(event.getValue()), EntryMethod.MANUAL);
                getController().newReading(r);
                setInsulinCHO(r);
            }
        });

        this.insulinBGL.addNewValueListener(new NewValueListener() {
            public void newValue(NewValueEvent event) {
                System.out.println("New value: " + event.getValue());
                // The BGL entry follows the same steps as the CHO entry, but it builds an
                // InsulinBGLReading and redisplays it through setInsulinBGL.
                InsulinBGLReading r = new InsulinBGLReading(getPatient(), System.currentTimeMillis(), Utils.encodeRatio(event.getValue()), EntryMethod.MANUAL);
                getController().newReading(r);
                setInsulinBGL(r);
            }
        });
        
        // The chosen date goes straight to the controller as a field update rather than as a
        // reading; the panel is not redrawn because the picker already shows the new date.
        this.lastRetinalScreeningPicker.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                logger.debug("New selection: " + ae.getSource().toString());
                DateTimePicker lastRetinalScreeningPicker = (DateTimePicker)ae.getSource();
                Date lastRetinalScreeningDate = lastRetinalScreeningPicker.getDate();
              
                getController().updateField(PatientFields.LAST_RETINAL_SCREENING, lastRetinalScreeningDate);
            }
        });
        
        // create the blood glucose panel
        JPanel bloodGlucosePanel = new JPanel(new GridBagLayout());
        // Grid of three columns (label, field, light), with one row for each of the five blood
        // glucose values.
        bloodGlucosePanel.setOpaque(false);
        bloodGlucosePanel.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(), "Blood Glucose"));
        
        // add the blood glucose components to the blood glucose panel
        bloodGlucosePanel.add(latestBGLabel, Utils.getGridBagConstraints(latestBGLabel, 0, 0, 1, 1, GridBagConstraints.EAST));
        bloodGlucosePanel.add(this.latestBGField, Utils.getGridBagConstraints(this.latestBGField, 1, 0, 1, 1, GridBagConstraints.WEST));
        bloodGlucosePanel.add(this.latestBGLight, Utils.getGridBagConstraints(this.latestBGLight, 2, 0, 1, 1, GridBagConstraints.WEST));
        bloodGlucosePanel.add(targetBGLabel, Utils.getGridBagConstraints(targetBGLabel, 0, 1, 1, 1, GridBagConstraints.EAST));
        bloodGlucosePanel.add(this.targetBGField, Utils.getGridBagConstraints(this.targetBGField, 1, 1, 1, 1, GridBagConstraints.WEST));
        bloodGlucosePanel.add(this.targetBGLight, Utils.getGridBagConstraints(this.targetBGLight, 2, 1, 1, 1, GridBagConstraints.WEST));
        bloodGlucosePanel.add(minimumBGLabel, Utils.getGridBagConstraints(minimumBGLabel, 0, 2, 1, 1, GridBagConstraints.EAST));
        bloodGlucosePanel.add(this.minimumBGField, Utils.getGridBagConstraints(this.minimumBGField, 1, 2, 1, 1, GridBagConstraints.WEST));
        bloodGlucosePanel.add(this.minimumBGLight, Utils.getGridBagConstraints(this.minimumBGLight, 2, 2, 1, 1, GridBagConstraints.WEST));
        bloodGlucosePanel.add(maximumBGLabel, Utils.getGridBagConstraints(maximumBGLabel, 0, 3, 1, 1, GridBagConstraints.EAST));
        bloodGlucosePanel.add(this.maximumBGField, Utils.getGridBagConstraints(this.maximumBGField, 1, 3, 1, 1, GridBagConstraints.WEST));
        bloodGlucosePanel.add(this.maximumBGLight, Utils.getGridBagConstraints(this.maximumBGLight, 2, 3, 1, 1, GridBagConstraints.WEST));
        bloodGlucosePanel.add(averageBGLabel, Utils.getGridBagConstraints(averageBGLabel, 0, 4, 1, 1, GridBagConstraints.EAST));
        bloodGlucosePanel.add(this.averageBGReadingsField, Utils.getGridBagConstraints(this.averageBGReadingsField, 1, 4, 1, 1, GridBagConstraints.WEST));
        bloodGlucosePanel.add(this.averageBGReadingsLight, Utils.getGridBagConstraints(this.averageBGReadingsLight, 2, 4, 1, 1, GridBagConstraints.WEST));

        JPanel retinalPanel = new JPanel(new GridBagLayout());
        retinalPanel.setOpaque(false);
        retinalPanel.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(), "Retinal Screening"));
        
        // add the retinal screening components
        retinalPanel.add(lastRetinalScreeningLabel, Utils.getGridBagConstraints(lastRetinalScreeningLabel, 0, 0, GridBagConstraints.EAST));
        // Uses the shorter constraint overload without width and height arguments, since this
        // panel has only a label and a picker.
        retinalPanel.add(this.lastRetinalScreeningPicker, Utils.getGridBagConstraints(this.lastRetinalScreeningPicker, 1, 0, GridBagConstraints.WEST));

        
        // create the legend for the coloured lights
        JPanel legendPanel = new JPanel(new GridBagLayout());
        // The legend shows one sample light for each state: MANUAL, AUTOMATIC and null, which is
        // the state every setter uses when it clears a value.
        legendPanel.setOpaque(false);
        
        JLabel manualLabel = new JLabel("manual");
        EntryMethodLight manualLight = new EntryMethodLight(resources);
        manualLight.setEntryMethod(EntryMethod.MANUAL);

        JLabel automaticLabel = new JLabel("automatic");
        EntryMethodLight automaticLight = new EntryMethodLight(resources);
        automaticLight.setEntryMethod(EntryMethod.AUTOMATIC);

        JLabel unknownLabel = new JLabel("unknown");
        EntryMethodLight unknownLight = new EntryMethodLight(resources);
        unknownLight.setEntryMethod(null);

        
        // add the components to the legend panel
        legendPanel.add(manualLabel, Utils.getGridBagConstraints(manualLabel, 0, 0, 1, 1, GridBagConstraints.EAST));
        // The insets put 4 pixels between a label and its light and 10 pixels between neighbouring
        // label and light pairs.
        legendPanel.add(manualLight, Utils.getGridBagConstraints(manualLight, 1, 0, 1, 1, GridBagConstraints.WEST, new Insets(0, 4, 0, 10)));

        legendPanel.add(automaticLabel, Utils.getGridBagConstraints(automaticLabel, 2, 0, 1, 1, GridBagConstraints.EAST, new Insets(0, 10, 0, 4)));
        legendPanel.add(automaticLight, Utils.getGridBagConstraints(automaticLight, 3, 0, 1, 1, GridBagConstraints.WEST));

        legendPanel.add(unknownLabel, Utils.getGridBagConstraints(unknownLabel, 4, 0, 1, 1, GridBagConstraints.EAST, new Insets(0, 10, 0, 4)));
        legendPanel.add(unknownLight, Utils.getGridBagConstraints(unknownLight, 5, 0, 1, 1, GridBagConstraints.WEST));

        
        // add the components to this panel
        add(bloodGlucosePanel, Utils.getGridBagConstraints(bloodGlucosePanel, 0, 0, 1, 1, GridBagConstraints.WEST, null, GridBagConstraints.HORIZONTAL, 0.5, 0.3));
        // The sub-panels stack in rows 0 to 3 and fill the width; vertical weights of 0.3, 0.3,
        // 0.3 and 0.1 give the legend the smallest share of any extra height.
        add(insulinPanel, Utils.getGridBagConstraints(insulinPanel, 0, 1, 1, 1, GridBagConstraints.WEST, null, GridBagConstraints.HORIZONTAL, 0.5, 0.3));
        // Only the retinal panel gets 2-pixel insets; the others pass null.
        add(retinalPanel, Utils.getGridBagConstraints(retinalPanel, 0, 2, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.5, 0.3));
        add(legendPanel, Utils.getGridBagConstraints(legendPanel, 0, 3, 1, 1, GridBagConstraints.WEST, null, GridBagConstraints.HORIZONTAL, 0.5, 0.1));
        
    }
    
    /**
     * A null or empty text gives a null part, so target "6.0", minimum "" and maximum "10" produce
     * a profile with a 6.0 target, no minimum and a 10.0 maximum; all the parts and the profile
     * share one `now` timestamp. Non-numeric text throws NumberFormatException before the
     * controller is called.
     */
    private void bglTargetUpdated(String targetBGL, String minimumBGL, String maximumBGL) {
        // put together the target diabetes objective, but fill it 
        // with the current time
        Patient patient = controller.getPatient();
        long now = System.currentTimeMillis();
        
        BloodGlucoseProfileReading target = null;
        if (targetBGL != null && targetBGL.length() > 0) {
            target = new BloodGlucoseProfileReading(patient, now, Double.parseDouble(targetBGL), EntryMethod.MANUAL);
        }
        
        BloodGlucoseProfileReading minimum = null;
        if (minimumBGL != null && minimumBGL.length() > 0) {
            minimum = new BloodGlucoseProfileReading(patient, now, Double.parseDouble(minimumBGL), EntryMethod.MANUAL);
        }
        
        BloodGlucoseProfileReading maximum = null;
        if (maximumBGL != null && maximumBGL.length() > 0) {
            maximum = new BloodGlucoseProfileReading(patient, now, Double.parseDouble(maximumBGL), EntryMethod.MANUAL);
        }
        
        BloodGlucoseProfile bgProfile = new BloodGlucoseProfile(patient, now, target, minimum, maximum);        
        // The controller receives the profile first; the display is then refreshed from the same
        // object, so each field is set back to its parsed value with a manual light.
        controller.newBloodGlucoseProfile(bgProfile);
        
        // update the display
        setBloodGlucoseProfile(bgProfile);
    }

    /**
     * Does nothing here; the listeners and bglTargetUpdated get the patient through getPatient()
     * and controller.getPatient() at the moment of each event.
     */
    @Override
    public void setPatient(Patient patient) {}

    /**
     * Shows the last retinal screening date in the picker
     * @param newDate the last retinal screening date, or null to clear the picker
     */
    public void setLastRetinalScreening(Date newDate) {
        // A null date is passed to the picker unchanged.
        this.lastRetinalScreeningPicker.setDate(newDate);
    }

    /**
     * Updates the diabetes display panel incorporating the new 
     * latest blood glucose
     * @param reading the latest blood glucose reading, or null to clear the field
     */
    public void setLatestBloodGlucose(BloodGlucoseReading reading) {
        if (reading != null) {
            // The same timestamp is formatted twice and joined with an HTML line break, so the
            // date and the time show on two lines.
            String date = Utils.formatDate(reading.getTimestamp());
            String time = Utils.formatTime(reading.getTimestamp());
            this.latestBGField.updateValue(reading.getValueAsString(), "<html>" + date + "<br>" + time + "</html>");
            this.latestBGLight.setEntryMethod(reading.getEntryMethod());
        } else {
            this.latestBGField.updateValue(null, null);
            this.latestBGLight.setEntryMethod(null);
        }
    }
    
    /**
     * Updates the diabetes display panel incorporating the new 
     * target, minimum and maximum blood glucose levels
     * @param bgProfile the blood glucose profile, or null to clear the fields
     */
    public void setBloodGlucoseProfile(BloodGlucoseProfile bgProfile) {
        // A part that is null in the profile leaves its field and light showing their earlier
        // values; for example, a profile holding only a maximum updates the maximum row alone.
        if (bgProfile != null) {
            String date = Utils.formatDate(bgProfile.getTimestamp());
            String time = Utils.formatTime(bgProfile.getTimestamp());
            BloodGlucoseProfileReading targetBGL = bgProfile.getTargetBGL();
            if (targetBGL != null) {
                this.targetBGField.updateValue(targetBGL.getValue(), "<html>" + date + "<br>" + time + "</html>");
                this.targetBGLight.setEntryMethod(targetBGL.getEntryMethod());
            }
         
            BloodGlucoseProfileReading minimumBGL = bgProfile.getMinimumBGL();
            if (minimumBGL != null) {
                this.minimumBGField.updateValue(minimumBGL.getValue(), "<html>" + date + "<br>" + time + "</html>");
                this.minimumBGLight.setEntryMethod(minimumBGL.getEntryMethod());
            }
            
            BloodGlucoseProfileReading maximumBGL = bgProfile.getMaximumBGL();
            if (maximumBGL != null) {
                this.maximumBGField.updateValue(maximumBGL.getValue(), "<html>" + date + "<br>" + time + "</html>");
                this.maximumBGLight.setEntryMethod(maximumBGL.getEntryMethod());
            }
        } else {
            // With a null profile, only the three field texts are cleared; the lights keep their
            // last entry method.
            this.targetBGField.updateValue(null, null);
            this.minimumBGField.updateValue(null, null);
            this.maximumBGField.updateValue(null, null);
        }
    }

    /**
     * Updates the diabetes display panel showing the average blood glucose level
     */
    public void setAverageBGLReadings(double averageBGLReadings) {
        // NaN means there is no average; otherwise "%.1f" rounds half up using the default
        // locale's decimal separator, so 6.25 shows as "6.3" and the light turns automatic because
        // the value is calculated.
        if (!Double.isNaN(averageBGLReadings)) {
            this.averageBGReadingsField.updateValue(String.format("%.1f", averageBGLReadings), null);
            this.averageBGReadingsLight.setEntryMethod(EntryMethod.AUTOMATIC);
        } else {
            this.averageBGReadingsField.updateValue(null, null);
            this.averageBGReadingsLight.setEntryMethod(null);
        }
    }
    
    /**
     * Updates the diabetes display panel showing the basal and bolus insulin
     * and the total insulin of the last three days
     */
    public void setBasalBolus(double basalValue, double foodBolusValue, double correctionBolusValue, double insulinDay1Value, double insulinDay2Value, double insulinDay3Value) {
        // Each argument is handled on its own, with NaN clearing that field and its light: for
        // example, (12.0, NaN, 2.5, ...) shows "12.0" for basal, an empty food bolus with a null
        // light, and "2.5" for correction.
        double totalBolus = 0.0;
        
        // check to see if the basal amount is a number or not
        if (!Double.isNaN(basalValue)) {
            // update the basal field
            this.basalField.setText(String.format("%.1f", basalValue));
            this.basalLight.setEntryMethod(EntryMethod.AUTOMATIC);
            totalBolus += basalValue;
        } else {
            // clear the basal field
            this.basalField.setText("");
            this.basalLight.setEntryMethod(null);
        }

        // check to see if the food bolus amount is a number or not
        if (!Double.isNaN(foodBolusValue)) {
            // update the food bolus field
            this.foodBolusField.setText(String.format("%.1f", foodBolusValue));
            this.foodBolusLight.setEntryMethod(EntryMethod.AUTOMATIC);
            totalBolus += foodBolusValue;
        } else {
            // clear the food bolus field
            foodBolusField.setText("");
            this.foodBolusLight.setEntryMethod(null);
        }

        // check to see if the correction bolus amount is a number or not
        if (!Double.isNaN(correctionBolusValue)) {
            // update the correction bolus field
            this.correctionBolusField.setText(String.format("%.1f", correctionBolusValue));
            this.correctionBolusLight.setEntryMethod(EntryMethod.AUTOMATIC);
            totalBolus += correctionBolusValue;
        } else {
            // clear the correction bolus field
            this.correctionBolusField.setText("");
            this.correctionBolusLight.setEntryMethod(null);
        }

        
        // check to see if insulin day1 value is a number or not
        if (!Double.isNaN(insulinDay1Value)) {
            // update the field
            this.day1Field.setText(String.format("%.1f", insulinDay1Value));
            this.day1Light.setEntryMethod(EntryMethod.AUTOMATIC);
        } else {
            // clear the field
            this.day1Field.setText(null);
            this.day1Light.setEntryMethod(null);
        }

        // check to see if insulin day2 value is a number or not
        if (!Double.isNaN(insulinDay2Value)) {
            // update the field
            this.day2Field.setText(String.format("%.1f", insulinDay2Value));
            this.day2Light.setEntryMethod(EntryMethod.AUTOMATIC);
        } else {
            // clear the field
            this.day2Field.setText(null);
            this.day2Light.setEntryMethod(null);
        }
        
        // check to see if insulin day3 value is a number or not
        if (!Double.isNaN(insulinDay3Value)) {
            // update the field
            this.day3Field.setText(String.format("%.1f", insulinDay3Value));
            this.day3Light.setEntryMethod(EntryMethod.AUTOMATIC);
        } else {
            // clear the field
            this.day3Field.setText(null);
            this.day3Light.setEntryMethod(null);
        }
        
    }
    
    public void setInsulinCHO(InsulinCHOReading reading) {
        // The CHO entry listener calls this after it sends its manual reading to the controller,
        // so outside updates and manual entries are displayed the same way.
        this.insulinCHO.updateReading(reading);
    }
    
    public void setInsulinBGL(InsulinBGLReading reading){
        // This is the BGL counterpart of setInsulinCHO; both only forward the reading to their
        // PatientRecordReading entry.
        this.insulinBGL.updateReading(reading);
    }
    
    @Override
    public void setEditable(boolean editable) {
        // Only the inputs the user can change are toggled; the picker is enabled or disabled
        // rather than made editable, and the bolus and daily total fields keep the non-editable
        // state set in the constructor.
        this.latestBGField.setEditable(editable);
        this.targetBGField.setEditable(editable);
        this.minimumBGField.setEditable(editable);
        this.maximumBGField.setEditable(editable);
        this.insulinBGL.setEditable(editable);
        this.insulinCHO.setEditable(editable);
        this.lastRetinalScreeningPicker.setEnabled(editable);

        // calculated fields stay un-editable
        this.averageBGReadingsField.setEditable(false);
    }
    
}
