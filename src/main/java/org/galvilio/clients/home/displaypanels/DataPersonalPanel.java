/*
 * Shows and edits a patient's personal details in a two-column grid of labels and inputs, one row
 * per item from ID down to NHS number. Edits to each text field go out through its own
 * EditKeyListener, each tied to a UserFields or PatientFields key, while the gender combo and the
 * date-of-birth picker send changes through controller.updateField. setPatient fills the inputs
 * from a Patient, or blanks them all for null. Values equal to the hidden-data marker are blanked,
 * locked and greyed rather than shown, and each text field gets a length limit through a document
 * filter.
 */
package org.galvilio.clients.home.displaypanels;

import com.lavantech.gui.comp.DateTimePicker;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

import org.apache.log4j.Logger;
import org.galvilio.clients.DocumentSizeFilter;
import org.galvilio.clients.EditableComponent;
import org.galvilio.clients.gui.DatePicker;
import org.galvilio.clients.gui.EditKeyListener;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.shared.Gender;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;
import org.galvilio.shared.fields.Fields;
import org.galvilio.shared.fields.PatientFields;
import org.galvilio.shared.fields.UserFields;

public class DataPersonalPanel extends JPanel {

  /**
   * Used only for debug output when a patient is set or a date is picked.
   */
  private static final Logger      logger           = Logger.getLogger(DataPersonalPanel.class);

  private static final long        serialVersionUID = 1L;

  /**
   * Made read-only in the constructor and given no key listener, so only setPatient writes it.
   */
  private JTextField               patientIDField   = new JTextField(8);
  private JTextField               titleField       = new JTextField(10);
  private JTextField               patientForenameField   = new JTextField(10);
  private JTextField               patientSurnameField    = new JTextField(10);
  /**
   * Built in the constructor rather than here, because its items come from the resource bundle
   * passed in.
   */
  private JComboBox                genderCombo      = null;
  /**
   * Starts on the current date and is made read-only in the constructor; setPatient replaces its
   * date.
   */
  private DatePicker               dateOfBirthPicker     = new DatePicker(new GregorianCalendar());
  private JTextField               address1Field    = new JTextField(20);
  private JTextField               address2Field    = new JTextField(20);
  /**
   * address3 carries the CITY key and address4 the COUNTY key in the listeners, labels and
   * setPatient.
   */
  private JTextField               address3Field        = new JTextField(10);
  private JTextField               address4Field         = new JTextField(10);
  private JTextField               postcodeField    = new JTextField(10);
  private JTextField               telephoneField   = new JTextField(10);
  private JTextField               mobileField      = new JTextField(10);
  private JTextField               emailField       = new JTextField(10);
  private JTextField               nhsNumberField   = new JTextField(10);

  private HomeGuiController                    controller       = null;
  /**
   * Kept because the gender listener and filterFieldGender both translate between Gender values
   * and the localized male/female strings.
   */
  private ResourceBundle           resources        = null;

  public DataPersonalPanel(HomeGuiController controller, ResourceBundle resources) {
    super(new GridBagLayout());

    this.controller = controller;
    this.resources = resources;

    setOpaque(false);
    setBorder(new EmptyBorder(4, 4, 4, 4));

    // Construct this once here to be passed to all key listeners
    EditableComponent editableComponent = new EditableComponent() {
      @Override
      public boolean isEditable() {
        return true;
      }
    };

    patientIDField.setEditable(false);

    // The leading null item gives a blank choice for no gender. The display strings come from the
    // bundle, so the listener and filterFieldGender must use the same male and female keys.
    genderCombo = new JComboBox(new String[]{null, resources.getString("male"), resources.getString("female")});
    titleField.addKeyListener(new EditKeyListener(editableComponent, controller, titleField, UserFields.TITLE));
    setMaxLength(titleField, 10);
    patientForenameField.addKeyListener(new EditKeyListener(editableComponent, controller, patientForenameField, UserFields.FORENAME));
    setMaxLength(patientForenameField, 255);
    patientSurnameField.addKeyListener(new EditKeyListener(editableComponent, controller, patientSurnameField, UserFields.SURNAME));
    setMaxLength(patientSurnameField, 255);
    address1Field.addKeyListener(new EditKeyListener(editableComponent, controller, address1Field, UserFields.ADDRESS1));
    setMaxLength(address1Field, 50);
    address2Field.addKeyListener(new EditKeyListener(editableComponent, controller, address2Field, UserFields.ADDRESS2));
    setMaxLength(address2Field, 50);
    address3Field.addKeyListener(new EditKeyListener(editableComponent, controller, address3Field, UserFields.CITY));
    setMaxLength(address3Field, 50);
    address4Field.addKeyListener(new EditKeyListener(editableComponent, controller, address4Field, UserFields.COUNTY));
    setMaxLength(address4Field, 20);
    postcodeField.addKeyListener(new EditKeyListener(editableComponent, controller, postcodeField, UserFields.POSTCODE));
    setMaxLength(postcodeField, 10);
    telephoneField.addKeyListener(new EditKeyListener(editableComponent, controller, telephoneField, UserFields.TELEPHONE1));
    setMaxLength(telephoneField, 15);
    mobileField.addKeyListener(new EditKeyListener(editableComponent, controller, mobileField, UserFields.TELEPHONE2));
    setMaxLength(mobileField, 15);
    emailField.addKeyListener(new EditKeyListener(editableComponent, controller, emailField, UserFields.EMAIL));
    setMaxLength(emailField, 255);
    // The NHS number is keyed as PatientFields.OTHER_REF rather than a UserFields key, and
    // setPatient fills it from getOtherRef.
    nhsNumberField.addKeyListener(new EditKeyListener(editableComponent, controller, nhsNumberField, PatientFields.OTHER_REF));
    setMaxLength(nhsNumberField, 255);

    dateOfBirthPicker.setEditable(false);


    // Dynamic data
    genderCombo.addItemListener(new ItemListener() {
      // Swing raises this event for the deselected item and again for the newly selected one, so
      // updateField runs once per event with that event's item. The item text is matched
      // case-insensitively against the bundle's male and female strings, and text matching neither
      // sends null for GENDER.
      @Override
      public void itemStateChanged(ItemEvent event) {
        String item = (String) event.getItem();

        Gender gender = null;
        if (item.equalsIgnoreCase(DataPersonalPanel.this.resources.getString("male")))
          gender = Gender.MALE;
        else if (item.equalsIgnoreCase(DataPersonalPanel.this.resources.getString("female")))
          gender = Gender.FEMALE;

        getController().updateField(UserFields.GENDER, gender);
      }
    });

    // The event source is cast to DateTimePicker to read the chosen date, which is then sent to
    // the controller under DATE_OF_BIRTH.
    dateOfBirthPicker.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        logger.debug("New selection: " + event.getSource().toString());

        Date newDate = ((DateTimePicker)event.getSource()).getDate();

        getController().updateField(UserFields.DATE_OF_BIRTH, newDate);
      }
    });

    // All label texts come from the bundle; the address3 and address4 labels use the city and
    // county keys.
    JLabel titleLabel       = new JLabel(resources.getString("title"));
    JLabel forenameLabel    = new JLabel(resources.getString("forename"));
    JLabel surnameLabel     = new JLabel(resources.getString("surname"));
    JLabel idLabel          = new JLabel(resources.getString("id"));
    JLabel dateOfBirthLabel = new JLabel(resources.getString("date-of-birth"));
    JLabel genderLabel      = new JLabel(resources.getString("gender"));
    JLabel address1Label    = new JLabel(resources.getString("address1"));
    JLabel address2Label    = new JLabel(resources.getString("address2"));
    JLabel address3Label        = new JLabel(resources.getString("city"));
    JLabel address4Label         = new JLabel(resources.getString("county"));
    JLabel postcodeLabel    = new JLabel(resources.getString("post-code"));
    JLabel telephoneLabel   = new JLabel(resources.getString("telephone"));
    JLabel mobileLabel      = new JLabel(resources.getString("mobile"));
    JLabel emailLabel       = new JLabel(resources.getString("email"));
    JLabel nhsNumberLabel   = new JLabel(resources.getString("nhs-number"));

    // Column 0 holds right-aligned labels and column 1 holds left-aligned inputs that fill
    // horizontally with 2-pixel insets; rows run from 0 to 14 in display order.
    add(idLabel,             Utils.getGridBagConstraints(idLabel,             0,  0, 1, 1, GridBagConstraints.EAST));
    add(patientIDField,      Utils.getGridBagConstraints(patientIDField,      1,  0, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
    add(titleLabel,          Utils.getGridBagConstraints(titleLabel,          0,  1, GridBagConstraints.EAST));
    add(titleField,          Utils.getGridBagConstraints(titleField,          1,  1, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
    add(forenameLabel,       Utils.getGridBagConstraints(forenameLabel,       0,  2, GridBagConstraints.EAST));
    add(patientForenameField,      Utils.getGridBagConstraints(patientForenameField,      1,  2, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
    add(surnameLabel,        Utils.getGridBagConstraints(surnameLabel,        0,  3, GridBagConstraints.EAST));
    add(patientSurnameField,       Utils.getGridBagConstraints(patientSurnameField,       1,  3, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
    add(genderLabel,         Utils.getGridBagConstraints(genderLabel,         0,  4, GridBagConstraints.EAST));
    // Gender and date of birth are placed by helper methods, which must keep to rows 4 and 5 so
    // they stay beside their labels.
    addGenderComponent();
    add(dateOfBirthLabel,    Utils.getGridBagConstraints(dateOfBirthLabel,    0,  5, GridBagConstraints.EAST));
    addDateOfBirthComponent();
    add(address1Label,       Utils.getGridBagConstraints(address1Label,       0,  6, GridBagConstraints.EAST));
    add(address1Field,       Utils.getGridBagConstraints(address1Field,       1,  6, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
    add(address2Label,       Utils.getGridBagConstraints(address2Label,       0,  7, GridBagConstraints.EAST));
    add(address2Field,       Utils.getGridBagConstraints(address2Field,       1,  7, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
    add(address3Label,           Utils.getGridBagConstraints(address3Label,           0,  8, GridBagConstraints.EAST));
    add(address3Field,           Utils.getGridBagConstraints(address3Field,           1,  8, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
    add(address4Label,            Utils.getGridBagConstraints(address4Label,            0,  9, GridBagConstraints.EAST));
    add(address4Field,            Utils.getGridBagConstraints(address4Field,            1,  9, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
    // The postcode and telephone labels use the overload with explicit insets and a zero bottom
    // inset, unlike the other labels.
    add(postcodeLabel,       Utils.getGridBagConstraints(postcodeLabel,       0, 10, 1, 1, GridBagConstraints.EAST, new Insets(2, 2, 0, 2)));
    add(postcodeField,       Utils.getGridBagConstraints(postcodeField,       1, 10, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
    add(telephoneLabel,      Utils.getGridBagConstraints(telephoneLabel,      0, 11, 1, 1, GridBagConstraints.EAST, new Insets(2, 2, 0, 2)));
    add(telephoneField,      Utils.getGridBagConstraints(telephoneField,      1, 11, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
    add(mobileLabel,         Utils.getGridBagConstraints(mobileLabel,         0, 12, GridBagConstraints.EAST));
    add(mobileField,         Utils.getGridBagConstraints(mobileField,         1, 12, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
    add(emailLabel,          Utils.getGridBagConstraints(emailLabel,          0, 13, GridBagConstraints.EAST));
    add(emailField,          Utils.getGridBagConstraints(emailField,          1, 13, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
    add(nhsNumberLabel,      Utils.getGridBagConstraints(nhsNumberLabel,      0, 14, GridBagConstraints.EAST));
    add(nhsNumberField,      Utils.getGridBagConstraints(nhsNumberField,      1, 14, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));

  }

  //
  // Modifies specified text field to impose max length restriction.
  //
  private void setMaxLength(JTextField textComponent, int maxLength) {
    // A JTextField's default document is a PlainDocument, which is an AbstractDocument, so the
    // filter is installed here; a document of any other kind is left without a limit.
    Document document = textComponent.getDocument();
    if (document instanceof AbstractDocument) {
      AbstractDocument abstractDocument = (AbstractDocument) document;
      abstractDocument.setDocumentFilter(new DocumentSizeFilter(maxLength));
    }
  }

  /**
   * Row 4, column 1, beside genderLabel.
   */
  private void addGenderComponent() {
    add(genderCombo, Utils.getGridBagConstraints(genderCombo, 1, 4, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
  }

  /**
   * Row 5, column 1, beside dateOfBirthLabel.
   */
  private void addDateOfBirthComponent() {
    add(dateOfBirthPicker, Utils.getGridBagConstraints(dateOfBirthPicker, 1, 5, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
  }

  /**
   * Package-private so that DataPanel.showPanel can push the patient it fetched from the server.
   */
  void setPatient(Patient patient) {
    logger.debug("Setting patient for main details panel: " + patient);

    // Clears every input so nothing from the previous patient stays on screen; editability and
    // background colours are left as the last patient set them.
    if (patient == null) {
      patientIDField.setText(null);
      titleField.setText(null);
      patientForenameField.setText(null);
      patientSurnameField.setText(null);
      genderCombo.setSelectedItem(null);
      dateOfBirthPicker.setDate(null);
      address1Field.setText(null);
      address2Field.setText(null);
      address3Field.setText(null);
      address4Field.setText(null);
      telephoneField.setText(null);
      mobileField.setText(null);
      postcodeField.setText(null);
      emailField.setText(null);
      nhsNumberField.setText(null);
    } else {
      // The ID is formatted from the patient's id and groups and is never checked for the hidden
      // marker.
      patientIDField.setText(Utils.formatPatientID(patient.getId(), patient.getGroups()));
      // Each value passes through a filter that masks hidden data. For example, a title of
      // "########" leaves the field empty, read-only and light grey, while "Dr" is shown and left
      // editable.
      filterField(titleField,      patient.getTitle());
      filterField(patientForenameField,   patient.getForename());
      filterField(patientSurnameField,    patient.getSurname());
      filterField(address1Field,   patient.getAddress1());
      filterField(address2Field,   patient.getAddress2());
      filterField(address3Field,       patient.getCity());
      filterField(address4Field,        patient.getCounty());
      filterField(postcodeField,   patient.getPostcode());
      filterField(telephoneField,  patient.getTelephone1());
      filterField(mobileField,     patient.getTelephone2());
      filterFieldDate(dateOfBirthPicker, patient.getDateOfBirth());
      filterFieldGender(genderCombo, patient.getGender());
      filterField(emailField,      patient.getEmail());
      filterField(nhsNumberField,  patient.getOtherRef());
    }
  }

  //
  // Blanks and disables the field if its value is the hidden data marker.
  //
  private void filterField(JTextField field, String value) {
    // A null value takes the else branch, so the field is emptied by setText(null) and stays
    // editable.
    if (value != null && value.equals("########")) {
      field.setText(null);
      field.setEditable(false);
      field.setBackground(Color.LIGHT_GRAY);
    } else {
      field.setText(value);
      field.setEditable(true);
      field.setBackground(UIManager.getColor("TextField.background"));
    }
  }

  //
  // Blanks and disables the date picker if the date is the hidden data marker.
  //
  private void filterFieldDate(DatePicker datePicker, Date value) {
    // Compared with equals against Utils.HIDDEN_DATA_DATE, so only that exact instant counts as
    // hidden.
    if (value != null && value.equals(Utils.HIDDEN_DATA_DATE)) {
      datePicker.setDate(null);
      datePicker.setEditable(false);
      datePicker.setBackground(Color.LIGHT_GRAY);
    } else {
      datePicker.setDate(value);
      datePicker.setBackground(UIManager.getColor("ComboBox.background"));
    }
  }

  //
  // Blanks and disables the combo box if the gender is hidden.
  //
  private void filterFieldGender(JComboBox comboBox, Gender value) {
    if (value != null && value == Gender.HIDDEN) {
      comboBox.setSelectedItem(null);
      // setEditable on a combo only controls typing into it, so the combo is also disabled to
      // stop a hidden gender being changed by selection.
      comboBox.setEditable(false);
      comboBox.setEnabled(false);
      comboBox.setBackground(Color.LIGHT_GRAY);
    } else {
      // MALE and FEMALE select the matching bundle string; any other value, null included, selects
      // nothing.
      comboBox.setSelectedItem(value == Gender.MALE ? resources.getString("male")
          : (value == Gender.FEMALE ? resources.getString("female") : null));
      // Re-enabled here because the hidden branch may have disabled the combo for a previous
      // patient.
      comboBox.setEnabled(true);
      comboBox.setBackground(UIManager.getColor("ComboBox.background"));
    }
  }

  /**
   * Used by the anonymous listeners in the constructor to reach the controller.
   */
  private HomeGuiController getController() {
    return controller;
  }

}
