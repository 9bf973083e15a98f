/*
 * Shows one patient's details in a grid and swaps each choice field between a read-only text field
 * and an editing widget (combo box or date picker) as the edit mode changes. setPatient first
 * clears every widget, then fills them from a Patient; a value carrying a hidden-data marker
 * leaves its widget empty, disabled and grey. User edits leave the panel through the controller's
 * updateField, keyed by a UserFields or PatientFields constant: from key listeners on text fields,
 * item listeners on the combos, an action listener on the date picker and a click on the photo.
 * While code, not the user, changes a GP, consultant or hospital selection, a matching boolean
 * flag is held true so that combo's listener ignores the change. The GP, consultant and hospital
 * lists are asked from the controller until a call returns a non-null list, which is then kept and
 * loaded into its combo once.
 */
package org.galvilio.clients.gp;

import com.lavantech.gui.comp.DateTimePicker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import org.apache.log4j.Logger;
import org.galvilio.clients.EditableComponent;
import org.galvilio.clients.Messages;
import org.galvilio.clients.gui.DatePicker;
import org.galvilio.clients.gui.EditKeyListener;
import org.galvilio.shared.Consultant;
import org.galvilio.shared.Gender;
import org.galvilio.shared.Hospital;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Practitioner;
import org.galvilio.shared.Utils;
import org.galvilio.shared.fields.PatientFields;
import org.galvilio.shared.fields.UserFields;

/**
 * Edit mode is held in the editable field; setEditable both records it and rebuilds the swapped
 * widgets, so call it rather than changing the field.
 */
public class PatientDetailsPanel extends JPanel implements EditableComponent {
    private static final Logger logger = Logger.getLogger(PatientDetailsPanel.class);
    private static final long serialVersionUID = 1L;

    /**
     * Used both to build the Photo and to fix its minimum, maximum and preferred sizes, so the
     * grid keeps the photo cell at 140 by 140.
     */
    private static final int PHOTO_WIDTH = 140;
    private static final int PHOTO_HEIGHT = 140;

    private JTextField patientIDField = new JTextField(8);
    private JTextField patientForenameField = new JTextField(10);
    private JTextField patientSurnameField = new JTextField(10);
    /**
     * Each *Comp field holds whichever variant is currently in the grid for that cell, so the
     * add*Component methods can remove it before adding the other; it is null until the first such
     * call.
     */
    private JComponent genderComp = null;
    private JTextField genderField = new JTextField(1);
    /**
     * The leading null entry is what setPatient selects to show no gender; the listener maps only
     * "M" and "F" to Gender values.
     */
    private JComboBox genderCombo = new JComboBox(new String[] { null, "M", "F" });
    private JComponent dateOfBirthComp = null;
    private JTextField dateOfBirthField = new JTextField(8);
    private DatePicker dateOfBirthPicker = new DatePicker(new GregorianCalendar());
    private JTextField address1Field = new JTextField(20);
    private JTextField address2Field = new JTextField(20);
    private JTextField address3Field = new JTextField(10);
    private JTextField address4Field = new JTextField(10);
    private JTextField postcodeField = new JTextField(10);
    private JTextField telephoneField = new JTextField(10);
    private JComponent hospitalComp = null;
    private JTextField hospitalField = new JTextField(10);
    private JComboBox hospitalCombo = new JComboBox();
    /**
     * Kept as fields so addHospitals, addConsultants and addGPs can register the same instance
     * once, after the items are loaded.
     */
    private ItemListener hospitalComboItemListener = new HospitalComboItemListener();
    private JTextField mobileField = new JTextField(10);
    private JComponent consultantComp = null;
    private JTextField consultantField = new JTextField(20);
    private JComboBox consultantCombo = new JComboBox();
    private ItemListener consultantComboItemListener = new ConsultantComboItemListener();
    private JComponent gpNameComp = null;
    private JTextField gpNameField = new JTextField(10);
    private JComboBox gpNameCombo = new JComboBox();
    private ItemListener gpNameComboItemListener = new GPNameComboItemListener();
    private JTextField gpSurgeryField = new JTextField(10);
    private JTextField gpSurgeryAddress1Field = new JTextField(20);
    private JTextField gpSurgeryAddress2Field = new JTextField(15);
    private JTextField gpSurgeryPostcodeField = new JTextField(10);
    private JTextField gpTelephoneField = new JTextField(10);

    private Photo photo = new Photo(PHOTO_WIDTH, PHOTO_HEIGHT);

    private PatientRecordController controller = null;

    private boolean editable = false;

    /**
     * Null means no list has been received yet; each addX method asks the controller again while
     * its field is still null.
     */
    private ArrayList<Practitioner> gps = null;
    private ArrayList<Consultant> consultants = null;
    private ArrayList<Hospital> hospitals = null;

    /**
     * Held true while this class changes a combo selection itself, so that combo's listener skips
     * the event instead of sending it to the controller. settingHospital starts false by Java's
     * default.
     */
    private boolean settingGP = false;
    private boolean settingConsultant = false;
    private boolean settingHospital;

    private JFileChooser photoChooser = new JFileChooser();
    /**
     * Tracker ID for getImage, incremented after each load.
     */
    private int photoChooserID = 0;
    /**
     * This panel adds no action to the button; callers attach one through
     * addVideoCallActionListener.
     */
    private JButton videoCallButton = new JButton(Messages.getString("video_call"));

    public PatientDetailsPanel(PatientRecordController controller) {
        super(new GridBagLayout());

        this.controller = controller;

        this.setOpaque(false);
        this.setBorder(new EmptyBorder(4, 4, 4, 4));

        // In read-only mode this puts the text-field variants into the grid and loads no lists;
        // the add*Component calls below remove and re-add them at their cells.
        setEditable(false);

        // These fields never take typed input: in edit mode gender, date of birth and consultant
        // are swapped for a combo or picker, and the GP details are filled from the chosen GP.
        genderField.setEditable(false);
        dateOfBirthField.setEditable(false);

        consultantField.setEditable(false);

        gpNameField.setEditable(false);
        gpSurgeryAddress1Field.setEditable(false);
        gpSurgeryAddress2Field.setEditable(false);
        gpSurgeryField.setEditable(false);
        gpSurgeryPostcodeField.setEditable(false);
        gpTelephoneField.setEditable(false);

        // Caps the hospital combo's width.
        hospitalCombo.setMaximumSize(new Dimension(120, 22));

        // Each typed field gets an EditKeyListener carrying this panel, the GUI controller, the
        // field and the key under which its value belongs; address3 is keyed as CITY and address4
        // as COUNTY, the same mapping setPatient uses when filling them.
        patientForenameField.addKeyListener(new EditKeyListener(this, controller.getGuiController(), patientForenameField, UserFields.FORENAME));
        patientSurnameField.addKeyListener(new EditKeyListener(this, controller.getGuiController(), patientSurnameField, UserFields.SURNAME));

        address1Field.addKeyListener(new EditKeyListener(this, controller.getGuiController(), address1Field, UserFields.ADDRESS1));
        address2Field.addKeyListener(new EditKeyListener(this, controller.getGuiController(), address2Field, UserFields.ADDRESS2));
        address3Field.addKeyListener(new EditKeyListener(this, controller.getGuiController(), address3Field, UserFields.CITY));
        address4Field.addKeyListener(new EditKeyListener(this, controller.getGuiController(), address4Field, UserFields.COUNTY));
        postcodeField.addKeyListener(new EditKeyListener(this, controller.getGuiController(), postcodeField, UserFields.POSTCODE));
        telephoneField.addKeyListener(new EditKeyListener(this, controller.getGuiController(), telephoneField, UserFields.TELEPHONE1));
        mobileField.addKeyListener(new EditKeyListener(this, controller.getGuiController(), mobileField, UserFields.TELEPHONE2));

        genderCombo.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent item) {
                // only the gender chosen; the one deselected may be the previous patient's
                if(item.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                // The combo's items are Strings, so the cast holds. This listener has no guard
                // flag, so selections made by filterFieldGender while setPatient runs also reach
                // updateField.
                String gender = (String)item.getItem();
                if(gender.equals("M")) {
                    getController().updateField(UserFields.GENDER, Gender.MALE);
                }
                else if(gender.equals("F")) {
                    getController().updateField(UserFields.GENDER, Gender.FEMALE);
                }
                else {
                    logger.debug("Cannot parse gender: " + gender);
                }
            }

        });

        // The date is read back from the event source, the picker itself, and sent as
        // DATE_OF_BIRTH on each action the picker fires.
        dateOfBirthPicker.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                logger.debug("New selection: " + event.getSource().toString());
                Date date = ((DateTimePicker)event.getSource()).getDate();
                getController().updateField(UserFields.DATE_OF_BIRTH, date);
            }

        });

        // Photo initialisation
        photo.setMinimumSize(new Dimension(PHOTO_WIDTH, PHOTO_HEIGHT));
        // Setting all three sizes keeps GridBagLayout from shrinking or stretching the photo.
        photo.setMaximumSize(new Dimension(PHOTO_WIDTH, PHOTO_HEIGHT));
        photo.setPreferredSize(new Dimension(PHOTO_WIDTH, PHOTO_HEIGHT));

        // Photo chooser

        photoChooser.setMultiSelectionEnabled(false);
        // The file view supplies 32 by 32 thumbnails for JPEG files in the chooser list.
        photoChooser.setFileView(new PhotoFileView(this));
        // Directories pass so the user can move through folders. Other names are matched in lower
        // case against the bare suffixes with no dot, so "Scan.JPG" passes as "scan.jpg" ends with
        // "jpg".
        photoChooser.addChoosableFileFilter(new FileFilter() {
            private String[] extensions = new String[] { "png", "gif", "jpg", "jpeg" };

            @Override
            public boolean accept(File file) {
                if(file.isDirectory())
                    return true;

                String fileName = file.getName().toLowerCase();
                for(String extension : extensions) {
                    if(fileName.endsWith(extension))
                        return true;
                }

                return false;
            }

            @Override
            public String getDescription() {
                return null;
            }
        });

        photo.addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent event) {
                // Clicks do nothing outside edit mode. A cancelled dialog also does nothing; an
                // approved file is fully loaded, shown in the photo and sent as PHOTO.
                if(isEditable()) {
                    if(photoChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        logger.debug("New photo");
                        File file = photoChooser.getSelectedFile();

                        ImageIcon photoImage = getImage(file);

                        photo.setPhoto(photoImage);
                        getController().updateField(PatientFields.PHOTO, photoImage);
                    }
                }

            }

            // Only clicks matter; the other four MouseListener methods are left empty.
            @Override
            public void mousePressed(MouseEvent e) {
                // Do nothing
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Do nothing
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // Do nothing
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Do nothing
            }

        });

        // Patient fields
        JLabel patientLabel = new JLabel(Messages.getString("patient"));
        JLabel patientIDLabel = new JLabel(Messages.getString("patient_id"));
        JLabel dobLabel = new JLabel(Messages.getString("dob"));
        JLabel genderLabel = new JLabel(Messages.getString("mf"));
        JLabel addressLabel = new JLabel(Messages.getString("address"));
        JLabel postcodeLabel = new JLabel(Messages.getString("post_code"));
        JLabel telephoneLabel = new JLabel(Messages.getString("telephone"));
        JLabel lblHospital = new JLabel(Messages.getString("hospital"));
        JLabel lblMobile = new JLabel(Messages.getString("mobile"));
        JLabel lblConsultant = new JLabel(Messages.getString("consultant"));
        JLabel lblGp = new JLabel(Messages.getString("gp"));
        JLabel lblAddress = new JLabel(Messages.getString("address"));
        JLabel lblPostcode = new JLabel(Messages.getString("post_code"));
        JLabel lblTelephone = new JLabel(Messages.getString("telephone"));

        add(patientIDLabel, Utils.getGridBagConstraints(patientIDLabel, 3, 0, 3, 1, GridBagConstraints.EAST));
        add(patientIDField, Utils.getGridBagConstraints(patientIDField, 6, 0, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));

        add(patientLabel, Utils.getGridBagConstraints(patientLabel, 0, 0, GridBagConstraints.EAST));
        add(patientForenameField, Utils.getGridBagConstraints(patientForenameField, 1, 0, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
        add(patientSurnameField, Utils.getGridBagConstraints(patientSurnameField, 2, 0, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
        add(genderLabel, Utils.getGridBagConstraints(genderLabel, 3, 1, GridBagConstraints.EAST));
        // The gender, date, hospital, consultant and GP name cells are placed through their
        // add*Component methods, which put the variant suited to the current mode at the same cell
        // each time.
        addGenderComponent();
        add(dobLabel, Utils.getGridBagConstraints(dobLabel, 5, 1, GridBagConstraints.EAST));
        addDateOfBirthComponent();
        add(photo, Utils.getGridBagConstraints(photo, 3, 2, 4, 6, GridBagConstraints.CENTER, new Insets(0, 12, 0, 12)));
        add(videoCallButton, Utils.getGridBagConstraints(videoCallButton, 3, 8, 4, 1, GridBagConstraints.CENTER));

        // Address fields
        add(addressLabel, Utils.getGridBagConstraints(addressLabel, 0, 1, GridBagConstraints.EAST));
        add(address1Field, Utils.getGridBagConstraints(address1Field, 1, 1, 2, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
        add(address2Field, Utils.getGridBagConstraints(address2Field, 1, 2, 2, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
        add(address3Field, Utils.getGridBagConstraints(address3Field, 1, 3, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
        add(address4Field, Utils.getGridBagConstraints(address4Field, 2, 3, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
        add(postcodeLabel, Utils.getGridBagConstraints(postcodeLabel, 1, 4, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 0, 2)));
        add(postcodeField, Utils.getGridBagConstraints(postcodeField, 1, 5, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
        add(telephoneLabel, Utils.getGridBagConstraints(telephoneLabel, 2, 4, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 0, 2)));
        add(telephoneField, Utils.getGridBagConstraints(telephoneField, 2, 5, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));

        // Hospital fields
        add(lblHospital, Utils.getGridBagConstraints(lblHospital, 1, 6, GridBagConstraints.WEST));
        addHospitalComponent();
        add(lblMobile, Utils.getGridBagConstraints(lblMobile, 2, 6, GridBagConstraints.WEST));
        add(mobileField, Utils.getGridBagConstraints(mobileField, 2, 7, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));

        // Consultant fields
        add(lblConsultant, Utils.getGridBagConstraints(lblConsultant, 0, 8, GridBagConstraints.EAST));
        addConsultantComponent();

        // GP fields
        add(lblGp, Utils.getGridBagConstraints(lblGp, 0, 9, GridBagConstraints.EAST));
        addGPNameComponent();
        add(gpSurgeryField, Utils.getGridBagConstraints(gpSurgeryField, 2, 9, GridBagConstraints.WEST));
        add(lblAddress, Utils.getGridBagConstraints(lblAddress, 0, 10, GridBagConstraints.EAST));
        add(gpSurgeryAddress1Field, Utils.getGridBagConstraints(gpSurgeryAddress1Field, 1, 10, 2, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
        add(gpSurgeryAddress2Field, Utils.getGridBagConstraints(gpSurgeryAddress2Field, 3, 10, 4, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
        add(lblPostcode, Utils.getGridBagConstraints(lblPostcode, 1, 11, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 0, 2)));
        add(lblTelephone, Utils.getGridBagConstraints(lblTelephone, 2, 11, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 0, 2)));
        add(gpSurgeryPostcodeField, Utils.getGridBagConstraints(gpSurgeryPostcodeField, 1, 12, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
        add(gpTelephoneField, Utils.getGridBagConstraints(gpTelephoneField, 2, 12, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));

        // The constructor leaves the panel in read-only mode, where setEditable loads no lists, so
        // this is where the three combos are first filled.
        addGPs();
        addConsultants();
        addHospitals();
    }

    /**
     * Toolkit.getImage returns before the pixels are read; the MediaTracker wait blocks until
     * loading ends, so the ImageIcon has its real size before Photo shows it and the controller
     * gets it. An interrupt is only logged and the image is still returned, possibly incomplete.
     */
    private ImageIcon getImage(File file) {
        Image image = Toolkit.getDefaultToolkit().getImage(file.getAbsolutePath());

        // MediaTracker's constructor needs a Component; a fresh, empty Container serves, so each
        // call uses its own tracker and the ID only labels the image within it.
        MediaTracker tracker = new MediaTracker(new Container());
        tracker.addImage(image, photoChooserID);
        try {
            tracker.waitForID(photoChooserID);
        } catch (InterruptedException e) {
            logger.error(e);
        }
        photoChooserID++;
        return new ImageIcon(image);
    }

    private PatientRecordController getController() {
        return controller;
    }

    /**
     * Same pattern in all five add*Component methods: remove the current variant, pick the combo
     * or picker in edit mode and the text field otherwise, then add it at the fixed cell. Call
     * after editable is set, as setEditable does.
     */
    private void addGenderComponent() {
        if (genderComp != null) {
            remove(genderComp);
        }

        if (isEditable()) {
            genderComp = genderCombo;
        }
        else {
            genderComp = genderField;
        }

        add(genderComp, Utils.getGridBagConstraints(genderComp, 4, 1, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
    }

    private void addDateOfBirthComponent() {
        if (dateOfBirthComp != null) {
            remove(dateOfBirthComp);
        }

        if (isEditable()) {
            dateOfBirthComp = dateOfBirthPicker;
        }
        else {
            dateOfBirthComp = dateOfBirthField;
        }

        add(dateOfBirthComp, Utils.getGridBagConstraints(dateOfBirthComp, 6, 1, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
    }

    private void addHospitalComponent() {
        if (hospitalComp != null) {
            remove(hospitalComp);
        }

        if (isEditable()) {
            hospitalComp = hospitalCombo;
        }
        else {
            hospitalComp = hospitalField;
        }

        add(hospitalComp, Utils.getGridBagConstraints(hospitalComp, 1, 7, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
    }

    private void addConsultantComponent() {
        if (consultantComp != null) {
            remove(consultantComp);
        }

        if (isEditable()) {
            consultantComp = consultantCombo;
        }
        else {
            consultantComp = consultantField;
        }

        add(consultantComp, Utils.getGridBagConstraints(consultantField, 1, 8, 2, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
    }

    private void addGPNameComponent() {
        if (gpNameComp != null) {
            remove(gpNameComp);
        }

        if (isEditable()) {
            gpNameComp = gpNameCombo;
        }
        else {
            gpNameComp = gpNameField;
        }

        add(gpNameComp, Utils.getGridBagConstraints(gpNameField, 1, 9, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0d, 0.0d));
    }

    /**
     * Sets the patient for the main details panel
     * 
     * @param patient
     */
    void setPatient(Patient patient) {
        // Every widget is cleared before anything is filled, so nothing from the previous patient
        // remains even when the patient is null or a field is absent.
        logger.debug("Setting patient for main details panel: " + patient);
        patientIDField.setText(null);
        patientForenameField.setText(null);
        patientSurnameField.setText(null);
        genderField.setText(null);
        genderCombo.setSelectedItem(null);
        // The picker and the date text field are cleared separately, since only one of them is in
        // the grid at a time.
        dateOfBirthPicker.setDate(null);
        dateOfBirthField.setText(null);
        address1Field.setText(null);
        address2Field.setText(null);
        address3Field.setText(null);
        address4Field.setText(null);
        telephoneField.setText(null);
        mobileField.setText(null);
        postcodeField.setText(null);
        hospitalField.setText(null);
        // the flags, as in setGPTextFields, keep these changes from being sent as the user's
        settingHospital = true;
        hospitalCombo.setSelectedItem(null);
        settingHospital = false;
        consultantField.setText(null);
        settingConsultant = true;
        consultantCombo.setSelectedItem(null);
        settingConsultant = false;
        photo.setPhoto(null);
        // Clears the GP text fields and the GP combo under the settingGP guard.
        setGPTextFields(null);

        if (patient == null) {
            logger.debug("Not setting fields - patient is null");
            return;
        }

        // The ID shown combines the patient's id with its groups through Utils.formatPatientID.
        patientIDField.setText(Utils.formatPatientID(patient.getId(), patient.getGroups()));
        filterField(patientForenameField, patient.getForename());
        filterField(patientSurnameField, patient.getSurname());
        filterField(address1Field, patient.getAddress1());
        filterField(address2Field, patient.getAddress2());
        filterField(address3Field, patient.getCity());
        filterField(address4Field, patient.getCounty());
        filterField(postcodeField, patient.getPostcode());
        filterField(telephoneField, patient.getTelephone1());
        filterField(mobileField, patient.getTelephone2());

        // These two fill only the variant now in the grid: in edit mode genderField and
        // dateOfBirthField stay blank and read-only mode leaves the combo and picker cleared,
        // until setPatient runs again after a mode change.
        filterFieldDate(dateOfBirthComp, patient.getDateOfBirth());
        filterFieldGender(genderComp, patient.getGender());

        // The hospital text field shows the formatted hospital number, or stays empty when there
        // is none.
        if(patient.getHospital() != null) {
            hospitalField.setText(Utils.formatHospitalNumber(patient.getHospital().getNumber()));
        }
        else {
            hospitalField.setText("");
        }

        if (patient.getConsultant() != null) {
            consultantField.setText(patient.getConsultant().getName());
        }
        else {
            consultantField.setText("");
        }

        ImageIcon photoImage = patient.getPhoto();
        if (photoImage != null) {
            photo.setPhoto(photoImage);
        }
        else {
            photo.setPhoto(null);
        }

        // On a non-editable JComboBox, setSelectedItem only selects an object found in the list by
        // equals, so the lists are loaded first; a GP, consultant or hospital not in its list
        // leaves that combo blank, as cleared above.
        addGPs();
        setGPTextFields(patient.getGp());
        addConsultants();
        settingConsultant = true;
        consultantCombo.setSelectedItem(patient.getConsultant());
        settingConsultant = false;
        addHospitals();
        logger.debug("Patient's hospital: " + patient.getHospital());
        settingHospital = true;
        hospitalCombo.setSelectedItem(patient.getHospital());
        settingHospital = false;
    }

    /**
     * Puts a value into a text field. A hidden value leaves the field empty, read-only, disabled
     * and grey. Otherwise the normal background and the edit mode's editable and enabled state are
     * restored.
     */
    private void filterField(JTextField field, String value) {
        // "########" marks data hidden from the current user
        if(value != null && value.equals("########")) {
            // Clearing, disabling and greying the field keeps the hidden value from being shown or
            // typed over.
            field.setText(null);
            field.setEditable(false);
            field.setEnabled(false);
            field.setBackground(Color.LIGHT_GRAY);
        }
        else {
            // Editable and enabled state come from the current mode, so a field greyed for one
            // patient becomes usable again when the next patient's value is not hidden.
            field.setText(value);
            field.setEditable(editable);
            field.setEnabled(editable);
            field.setBackground(UIManager.getColor("TextField.background"));
        }
    }

    /**
     * Hidden-date handling for whichever date variant is passed in; a date equal to
     * Utils.HIDDEN_DATA_DATE is treated as hidden.
     */
    private void filterFieldDate(JComponent component, Date value) {
        if(value != null && value.equals(Utils.HIDDEN_DATA_DATE)) {
            logger.debug("Filtering hidden date field");
            logger.debug("picker is a " + component.getClass().getName());
            if(component instanceof DatePicker) {
                ((DatePicker)component).setDate(null);
                ((DatePicker)component).setEditable(false);
                ((DatePicker)component).setEnabled(false);
            }
            else if(component instanceof JTextField) {
                ((JTextField)component).setText(null);
                ((JTextField)component).setEditable(false);
                ((JTextField)component).setEnabled(false);
            }

            // The grey background is set for either variant, since both branches above leave the
            // component disabled.
            component.setBackground(Color.LIGHT_GRAY);
        }
        else {
            // The picker is only in the grid in edit mode, so enabling it here matches that mode;
            // the text-field branch leaves the read-only state set in the constructor.
            if (component instanceof DatePicker) {
                ((DatePicker)component).setDate(value);
                ((DatePicker)component).setEditable(true);
                ((DatePicker)component).setEnabled(true);
                component.setBackground(UIManager.getColor("ComboBox.background"));
            }
            else if(component instanceof JTextField) {
                ((JTextField)component).setText(Utils.formatDate(value));
                component.setBackground(UIManager.getColor("TextField.background"));
            }
        }
    }

    /**
     * Same hiding rule for gender, with Gender.HIDDEN as the marker. Null is shown blank, any other
     * value as "F" unless it is Gender.MALE. The non-hidden branch also re-enables the component.
     */
    private void filterFieldGender(JComponent component, Gender value) {
        if(value != null && value == Gender.HIDDEN) {
            logger.debug("picker is a " + component.getClass().getName());
            if(component instanceof JComboBox) {
                ((JComboBox)component).setSelectedItem(null);
                ((JComboBox)component).setEditable(false);
                ((JComboBox)component).setEnabled(false);
            }
            else if(component instanceof JTextField) {
                ((JTextField)component).setText(null);
                ((JTextField)component).setEditable(false);
                ((JTextField)component).setEnabled(false);
            }

            component.setBackground(Color.LIGHT_GRAY);
        }
        else {
            if (component instanceof JComboBox) {
                ((JComboBox)component).setSelectedItem(value == null ? null : value == Gender.MALE ? "M" : "F");
                ((JComboBox)component).setEditable(true);
                ((JComboBox)component).setEnabled(true);
                component.setBackground(UIManager.getColor("ComboBox.background"));
            }
            else if(component instanceof JTextField) {
                ((JTextField)component).setText(value == null ? null : value == Gender.MALE ? "M" : "F");
                ((JTextField)component).setEditable(true);
                ((JTextField)component).setEnabled(true);
                component.setBackground(UIManager.getColor("TextField.background"));
            }
        }
    }

    /**
     * Stores the mode, then rebuilds the swapped widgets and sets the plain text fields; the
     * patient ID stays read-only and disabled in both modes.
     */
    public void setEditable(boolean newEditable) {
        logger.debug("Setting long details editable = " + newEditable);
        this.editable = newEditable;

        patientIDField.setEditable(false);
        patientForenameField.setEditable(newEditable);
        patientSurnameField.setEditable(newEditable);

        patientIDField.setEnabled(false);
        patientForenameField.setEnabled(newEditable);
        patientSurnameField.setEnabled(newEditable);

        // Combos must hold their items before they are shown for editing; the addX methods return
        // at once once a list is kept.
        if(newEditable) {
            addConsultants();
            addGPs();
            addHospitals();
        }

        addGenderComponent();
        addDateOfBirthComponent();
        addHospitalComponent();
        addConsultantComponent();
        addGPNameComponent();

        // Typed fields are editable and enabled only in edit mode; hospitalField is only in the
        // grid in read-only mode, where this sets it to false.
        address1Field.setEditable(newEditable);
        address2Field.setEditable(newEditable);
        address3Field.setEditable(newEditable);
        address4Field.setEditable(newEditable);
        postcodeField.setEditable(newEditable);
        telephoneField.setEditable(newEditable);
        hospitalField.setEditable(newEditable);
        mobileField.setEditable(newEditable);

        address1Field.setEnabled(newEditable);
        address2Field.setEnabled(newEditable);
        address3Field.setEnabled(newEditable);
        address4Field.setEnabled(newEditable);
        postcodeField.setEnabled(newEditable);
        telephoneField.setEnabled(newEditable);
        hospitalField.setEnabled(newEditable);
        mobileField.setEnabled(newEditable);

        // Components were removed and added after the panel may be on screen, so the layout is
        // recomputed here; without it the new widgets would not be placed until some later
        // validation.
        validate();
    }

    public boolean isEditable() {
        return editable;
    }

    private void addHospitals() {
        logger.debug("Adding Hospials...");
        // Loads only once a list is received: a null result adds nothing and leaves the field null
        // for the next call to retry. The leading null item gives a blank entry.
        if(hospitals == null) {
            settingHospital = true;
            hospitals = controller.getHospitals();
            if(hospitals != null) {
                hospitalCombo.addItem(null);
                for(Hospital hospital : hospitals) {
                    hospitalCombo.addItem(hospital);
                }
                // Registered after the items are in, so filling the combo sends nothing to the
                // controller, and only inside this one-time branch, so the listener is never added
                // twice.
                hospitalCombo.addItemListener(hospitalComboItemListener);
            }
            settingHospital = false;
        }
    }

    /**
     * Same one-time loading as addHospitals, for the consultant combo under settingConsultant.
     */
    private void addConsultants() {
        logger.debug("Adding Consultants...");
        if(consultants == null) {
            settingConsultant = true;
            consultants = controller.getConsultants();
            if(consultants != null) {
                consultantCombo.addItem(null);
                for(Consultant consultant : consultants) {
                    consultantCombo.addItem(consultant);
                }
                consultantCombo.addItemListener(consultantComboItemListener);
            }
            settingConsultant = false;
        }
    }

    /**
     * Same one-time loading as addHospitals, for the GP combo under settingGP.
     */
    private void addGPs() {
        logger.debug("Adding GPs...");
        if(gps == null) {
            settingGP = true;
            gps = controller.getGPs();
            if(gps != null) {
                gpNameCombo.addItem(null);
                for(Practitioner gp : gps) {
                    gpNameCombo.addItem(gp);
                }
                gpNameCombo.addItemListener(gpNameComboItemListener);
            }
            settingGP = false;
        }
    }

    /**
     * Selects the GP in the combo under the settingGP guard and fills the surgery fields from it;
     * null blanks them all. The second surgery address field shows the GP's city.
     */
    private void setGPTextFields(Practitioner gp) {
        settingGP = true;
        logger.debug("Setting GP fields: " + gp);
        // Also called from the GP listener, where the combo already holds this GP, so this
        // selection causes no further update.
        gpNameCombo.setSelectedItem(gp);
        if(gp != null) {
            gpNameField.setText(gp.getName());
            gpSurgeryField.setText(gp.getSurgery());
            gpSurgeryAddress1Field.setText(gp.getAddress1());
            gpSurgeryAddress2Field.setText(gp.getCity());
            gpSurgeryPostcodeField.setText(gp.getPostcode());
            gpTelephoneField.setText(gp.getTelephone1());
        }
        else {
            gpNameField.setText("");
            gpSurgeryField.setText("");
            gpSurgeryAddress1Field.setText("");
            gpSurgeryAddress2Field.setText("");
            gpSurgeryPostcodeField.setText("");
            gpTelephoneField.setText("");
        }
        settingGP = false;
    }

    private class HospitalComboItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent event) {
            // Every item event is handled, not only SELECTED; when the user changes from hospital
            // A to B, JComboBox fires a DESELECTED event for A and then a SELECTED event for B, so
            // updateField is called with A and then with B.
            if(!settingHospital) {
                logger.debug("Item selected on Hospital Combo");
                Hospital hospital = (Hospital)event.getItem();
                getController().updateField(PatientFields.HOSPITAL, hospital);
            }
            else {
                logger.debug("Item selected on Hospital combo, but we aren't doing anything with it");
            }
        }

    }

    private class ConsultantComboItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent event) {
            if(!settingConsultant) {
                logger.debug("Item selected on Consultant Combo");
                // As with hospitals, each item event that passes the flag is sent, the deselected
                // consultant before the selected one.
                Consultant consultant = (Consultant)event.getItem();
                getController().updateField(PatientFields.CONSULTANT, consultant);
            }
            else {
                logger.debug("Item selected on Consultant combo, but we aren't doing anything with it");
            }
        }

    }

    private class GPNameComboItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent event) {
            if(!settingGP) {
                logger.debug("Item selected on GP Combo");
                // Both the deselect and select events pass through here, so the surgery fields end
                // up showing the GP of the last event, the one selected.
                Practitioner gp = (Practitioner)event.getItem();
                setGPTextFields(gp);
                getController().updateField(PatientFields.GP, gp);
            }
            else {
                logger.debug("Item selected on GP combo, but we aren't doing anything with it");
            }
        }

    }

    /**
     * Holds the component used to make off-screen images for thumbnails; the constructor passes
     * this panel.
     */
    private class PhotoFileView extends FileView {
        private Component observer;

        public PhotoFileView(Component observer) {
            this.observer = observer;
        }

        @Override
        public String getDescription(File file) {
            return super.getDescription(file);
        }

        @Override
        public Icon getIcon(File file) {
            // Only names ending in ".jpg" or ".jpeg" get thumbnails; PNG and GIF files keep the
            // default icon.
            String name = file.getName().toLowerCase();
            if(name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                return new ThumbnailIcon(file.getAbsolutePath());
            }

            return super.getIcon(file);
        }

        @Override
        public String getName(File file) {
            return super.getName(file);
        }

        @Override
        public String getTypeDescription(File file) {
            return super.getTypeDescription(file);
        }

        @Override
        public Boolean isTraversable(File file) {
            // Only directories can be entered in the chooser.
            return file.isDirectory();
        }

        class ThumbnailIcon extends ImageIcon {
            private static final long serialVersionUID = 1L;

            /**
             * The ImageIcon constructor loads the file at full size first; it is then drawn scaled
             * into a 32 by 32 image made by the observer, and that image replaces the full one.
             */
            public ThumbnailIcon(String filename) {
                super(filename);
                Image thumbnail = observer.createImage(32, 32);
                thumbnail.getGraphics().drawImage(this.getImage(), 0, 0, 32, 32, observer);
                this.setImage(thumbnail);
            }

            @Override
            public int getIconHeight() {
                // The fixed size matches the thumbnail drawn in the constructor, so the chooser
                // lays out each icon as 32 by 32.
                return 32;
            }

            @Override
            public int getIconWidth() {
                return 32;
            }

            @Override
            public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
                // Drawn without scaling, since the stored image is already 32 by 32.
                g.drawImage(this.getImage(), x, y, c);
            }
        }
    }

    public void setPage(int pageIndex) {
    }

    public void addVideoCallActionListener(ActionListener actionListener) {
        // The video call button has no action other than the listeners passed in here.
        videoCallButton.addActionListener(actionListener);
    }
}
