/*
 * Builds a form for one hand-entered reading, whose type is the class passed in; that class both
 * picks the bundle keys and decides which reading object gets built. The value is typed into a
 * text field, and the time comes from a date spinner that starts at the current moment. Yellow
 * checks the value, builds the reading, hands it to the controller, tells the device listeners,
 * closes this screen and shows a stored message. Blue closes the screen without storing anything.
 */
package org.galvilio.clients.home.displaypanels;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.readings.CarbohydrateReading;
import org.galvilio.readings.EntryMethod;
import org.galvilio.readings.Reading;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;

/**
 * The screen for entering one blood glucose or carbohydrate reading by hand: its value and its date
 * and time (now, unless changed). Yellow stores it as a manual reading of the patient, blue closes
 * the screen.
 */
public class ManualReadingPanel extends DisplayPanel {

    private static final Logger logger = Logger.getLogger(ManualReadingPanel.class);

    private static final long serialVersionUID = 1L;

    /** The class of the reading entered; its simple name prefixes its keys in the bundle. */
    private Class<? extends Reading> readingClass;

    /**
     * Six columns sets only the field's preferred width; any text is accepted here and checked
     * only on store.
     */
    private JTextField valueField = new JTextField(6);

    /**
     * A SpinnerDateModel built with no arguments starts at the current date and time and has no
     * bounds.
     */
    private JSpinner timeSpinner = new JSpinner(new SpinnerDateModel());

    public ManualReadingPanel(HomeGuiController controller, Class<? extends Reading> readingClass) {
        super(controller);
        this.readingClass = readingClass;
        initResources("ManualReadingPanelResources");
        // For example, BloodGlucoseReading gives keys such as BloodGlucoseReading.title and
        // BloodGlucoseReading.units.
        String name = readingClass.getSimpleName();
        setTitle(resources.getString(name + ".title"));
        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(20, 20, 20, 20));

        valueField.setFont(HomeGuiController.GUI_FONT_LARGE);
        // The editor shows and parses the day first, with a 24 hour clock down to minutes.
        timeSpinner.setEditor(new JSpinner.DateEditor(timeSpinner, "dd/MM/yyyy HH:mm"));
        timeSpinner.setFont(HomeGuiController.GUI_FONT);

        Insets insets = new Insets(5, 5, 5, 5);
        // Row 0 holds the value label, field and units; row 1 holds the time label and the
        // spinner, which spans columns 1 and 2; row 2 holds the buttons across all three columns.
        addLabel(resources.getString(name + ".value"), 0, 0);
        add(valueField, Utils.getGridBagConstraints(valueField, 1, 0, 1, 1, GridBagConstraints.WEST, insets));
        addLabel(resources.getString(name + ".units"), 2, 0);
        addLabel(resources.getString("time"), 0, 1);
        add(timeSpinner, Utils.getGridBagConstraints(timeSpinner, 1, 1, 2, 1, GridBagConstraints.WEST, insets));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        buttons.setOpaque(false);
        buttons.add(buttonBox(ButtonColour.YELLOW, resources.getString("store")));
        buttons.add(buttonBox(ButtonColour.BLUE, resources.getString("cancel")));
        add(buttons, Utils.getGridBagConstraints(buttons, 0, 2, 3, 1, GridBagConstraints.CENTER, new Insets(20, 5, 0, 5)));
    }

    private void addLabel(String text, int gridx, int gridy) {
        JLabel label = new JLabel(text);
        label.setFont(HomeGuiController.GUI_FONT);
        add(label, Utils.getGridBagConstraints(label, gridx, gridy, 1, 1, GridBagConstraints.WEST, new Insets(5, 5, 5, 5)));
    }

    @Override
    public ScreenType getScreenType() {
        return ScreenType.SCREEN_MANUAL_READING;
    }

    @Override
    public void showPanel() {
        // Put the cursor in the value field on each showing, so the value can be typed at once.
        valueField.requestFocusInWindow();
    }

    @Override
    public void hidePanel() {
    }

    @Override
    protected void onBlueButtonPress() {
        manager.closeScreen(ScreenType.SCREEN_MANUAL_READING);
    }

    @Override
    protected void onGreenButtonPress() {
    }

    @Override
    protected void onRedButtonPress() {
    }

    /**
     * Stores the reading, a value of zero or more, through the controller and tells the charts
     * shown to refresh; any other entry is refused with a message and the screen stays open.
     */
    @Override
    protected void onYellowButtonPress() {
        // The -1 start lets one test refuse both cases. Text that does not parse, including an
        // empty field, leaves -1, and a typed negative stays below zero, so both "abc" and "-2"
        // are refused. "0" or "5.4" passes.
        double value = -1;
        try {
            value = Double.parseDouble(valueField.getText().trim());
        } catch (NumberFormatException e) {
            logger.debug("Not a number: " + valueField.getText());
        }
        if (value < 0) {
            manager.showMessageScreen(resources.getString("invalid_value"), "invalid-reading-title");
            return;
        }
        // This assumes the logged-in user of the client is a Patient; the cast fails otherwise.
        Patient patient = (Patient) manager.getClient().getUser();
        // The spinner's value is a Date, stored as milliseconds since the epoch.
        long time = ((Date) timeSpinner.getValue()).getTime();
        Reading reading;
        // Only BloodGlucoseReading is tested for; any other class passed in yields a
        // CarbohydrateReading.
        if (readingClass == BloodGlucoseReading.class) {
            reading = new BloodGlucoseReading(patient, time, value, EntryMethod.MANUAL, BloodGlucoseReading.NOT_KNOWN);
        } else {
            reading = new CarbohydrateReading(patient, time, value, EntryMethod.MANUAL);
        }
        logger.debug("Storing manual reading: " + reading);
        // The reading is stored before the listeners are told, so a chart refreshing on notice can
        // include it. The screen closes before the confirmation appears.
        manager.newReading(reading);
        manager.notifyDeviceUpdateListeners();
        manager.closeScreen(ScreenType.SCREEN_MANUAL_READING);
        manager.showMessageScreen(resources.getString("stored"), "reading-stored-title");
    }
}
