/*
 * Shows one patient's blood glucose figures and insulin summary, and turns manual edits into new
 * readings. init lays out three stacked sections and attaches listeners: each manual edit builds a
 * reading or profile stamped with the current time, sends it through the controller, then displays
 * that same object without waiting for a reply. update first clears every display, then sends data
 * requests whose listeners fill the fields in as replies come back. For basal and bolus readings
 * it waits on a latch for both replies, splits them into the three days before today's start, and
 * rebuilds the insulin section. currentProfile holds the last accepted profile so that a rejected
 * minimum/maximum edit can be rolled back.
 */
package org.galvilio.clients.home.displaypanels;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.DataListener;
import org.galvilio.clients.DoubleFormatter;
import org.galvilio.clients.ShortFormatter;
import org.galvilio.clients.gui.DoubleValueReadingEditor;
import org.galvilio.clients.gui.EntryMethodLight;
import org.galvilio.clients.gui.LockableTextField;
import org.galvilio.clients.gui.NewValueEvent;
import org.galvilio.clients.gui.NewValueListener;
import org.galvilio.clients.gui.PatientRecordReading;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.readings.BloodGlucoseProfileReading;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.readings.EntryMethod;
import org.galvilio.readings.InsulinBGLReading;
import org.galvilio.readings.InsulinBasalDailyTotalReading;
import org.galvilio.readings.InsulinBolusReading;
import org.galvilio.readings.InsulinCHOReading;
import org.galvilio.shared.BloodGlucoseProfile;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.datarequests.DataRequest;
import org.galvilio.shared.datarequests.DataRequestType;
import org.galvilio.shared.datarequests.OtherDataRequest;

/**
 * Reads the patient from the controller's current user each time a value is saved or update runs,
 * so it keeps no patient of its own.
 */
public class DataBGLInsulinPanel extends JPanel {

	private static final Logger logger = Logger.getLogger(DataBGLInsulinPanel.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Editors for the two insulin ratios; init gives both of their parts a ShortFormatter bounded
	 * to 0..999.
	 */
	private DoubleValueReadingEditor insulinCHO = null;
	private DoubleValueReadingEditor insulinBGL = null;

	/**
	 * Latest reading; its formatter is given the range 0 to 99.9, like the three profile fields
	 * below.
	 */
	private LockableTextField latestBGField = new LockableTextField(true,
			new DoubleFormatter(0, 99.9), true);
	private EntryMethodLight latestBGLight = null;

	private LockableTextField targetBGField = new LockableTextField(true,
			new DoubleFormatter(0, 99.9), true);
	private EntryMethodLight targetBGLight = null;

	private LockableTextField minimumBGField = new LockableTextField(true,
			new DoubleFormatter(0, 99.9), true);
	private EntryMethodLight minimumBGLight = null;

	private LockableTextField maximumBGField = new LockableTextField(true,
			new DoubleFormatter(0, 99.9), true);
	private EntryMethodLight maximumBGLight = null;

	/**
	 * Gets no formatter because it only ever receives text built by setAverageBGLReadings.
	 */
	private LockableTextField averageBGReadingsField = new LockableTextField(false,
			null, true);
	private EntryMethodLight averageBGReadingsLight = null;

	private JPanel insulinPanel = null;

	/**
	 * True while update waits for the basal and bolus replies; a second update call in that time
	 * still sends its other requests but returns before the insulin fetch.
	 */
	private boolean gettingInsulinData = false;

	private HomeGuiController controller = null;
	private ResourceBundle resources = null;
	/**
	 * Set only when a non-null profile is shown, and used to restore the three profile fields when
	 * a minimum above the maximum is rejected.
	 */
	private BloodGlucoseProfile currentProfile = null;

	public DataBGLInsulinPanel(HomeGuiController controller, ResourceBundle resources) {
		super();
		setOpaque(false);
		this.controller = controller;
		this.resources = resources;
		setMinimumSize(new Dimension(350, 500));
		setPreferredSize(new Dimension(350, 500));

		// Must run after controller and resources are assigned, because init reads resource
		// strings and the listeners it creates use the controller.
		init();
	}

	private void init() {

		/* CHO Reading */
		insulinCHO = new DoubleValueReadingEditor(
				resources.getString("insulin_cho"), ":", null, false, false, true, new ShortFormatter(
						(short) 0, (short) 999), new ShortFormatter((short) 0, (short) 999), resources,
				true);

		/* BGL Reading */
		insulinBGL = new DoubleValueReadingEditor(
				resources.getString("insulin_bgl"), ":", null, false, false, true, new ShortFormatter(
						(short) 0, (short) 999), new ShortFormatter((short) 0, (short) 999), resources,
				true);

		JLabel latestBGLabel = new JLabel(resources.getString("latest_bgl"));
		latestBGLight = new EntryMethodLight(resources);

		JLabel targetBGLabel = new JLabel(resources.getString("target_bgl"));
		targetBGLight = new EntryMethodLight(resources);

		JLabel minimumBGLabel = new JLabel(resources.getString("minimum_bgl"));
		minimumBGLight = new EntryMethodLight(resources);

		JLabel maximumBGLabel = new JLabel(resources.getString("maximum_bgl"));
		maximumBGLight = new EntryMethodLight(resources);

		JLabel averageBGLabel = new JLabel(resources.getString("average_bg_day"));
		averageBGReadingsLight = new EntryMethodLight(resources);

		// All five fields hide their edit button; edits reach this class only through the
		// NewValueListener callbacks below.
		latestBGField.setEditButtonVisible(false);
		targetBGField.setEditButtonVisible(false);
		minimumBGField.setEditButtonVisible(false);
		maximumBGField.setEditButtonVisible(false);
		averageBGReadingsField.setEditButtonVisible(false);

		latestBGField.addNewValueListener(new NewValueListener() {
			@Override
			public void newValue(NewValueEvent e) {
				// The edited text goes through Double.parseDouble, so it must be numeric. The
				// reading is stamped with the current time and marked MANUAL, with -1 as its last
				// argument.
				BloodGlucoseReading reading = new BloodGlucoseReading(
						(Patient) controller.getClient().getUser(), System.currentTimeMillis(),
						Double.parseDouble(e.getValue()), EntryMethod.MANUAL, -1);
				// Sends the reading first, then shows the same object locally, so the field
				// updates without waiting for the server.
				controller.newReading(reading);
				setLatestBloodGlucose(reading);
			}
		});

		targetBGField.addNewValueListener(new NewValueListener() {
			@Override
			public void newValue(NewValueEvent e) {
				// All three profile fields call the same method with the current text of all
				// three, so editing any one of them saves a whole new profile.
				bglTargetUpdated(targetBGField.getText(), minimumBGField.getText(),
						maximumBGField.getText());
			}
		});

		minimumBGField.addNewValueListener(new NewValueListener() {
			@Override
			public void newValue(NewValueEvent e) {
				bglTargetUpdated(targetBGField.getText(), minimumBGField.getText(),
						maximumBGField.getText());
			}
		});

		maximumBGField.addNewValueListener(new NewValueListener() {
			@Override
			public void newValue(NewValueEvent e) {
				bglTargetUpdated(targetBGField.getText(), minimumBGField.getText(),
						maximumBGField.getText());
			}
		});

		insulinBGL.addNewValueListener(new NewValueListener() {
			@Override
			public void newValue(NewValueEvent e) {
				// The editor's ratio passes through Utils.encodeRatio before it is stored, and the
				// reading is then sent and shown the same way as a manual glucose entry.
				InsulinBGLReading reading = new InsulinBGLReading(
						(Patient) controller.getClient().getUser(), System.currentTimeMillis(),
						Utils.encodeRatio(insulinBGL.getValue()), EntryMethod.MANUAL);
				controller.newReading(reading);
				setInsulinBGL(reading);
			}
		});

		insulinCHO.addNewValueListener(new NewValueListener() {
			@Override
			public void newValue(NewValueEvent e) {
				InsulinCHOReading reading = new InsulinCHOReading(
						(Patient) controller.getClient().getUser(), System.currentTimeMillis(),
						Utils.encodeRatio(insulinCHO.getValue()), EntryMethod.MANUAL);
				controller.newReading(reading);
				setInsulinCHO(reading);
			}
		});

		// Only the empty bordered container is made here; setBasalBolus fills in its rows each
		// time it runs.
		insulinPanel = new JPanel(new GridBagLayout());
		insulinPanel.setOpaque(false);
		insulinPanel.setBorder(new TitledBorder(
				LineBorder.createGrayLineBorder(), resources.getString("insulin")));

		JPanel bglPanel = new JPanel(new GridBagLayout());
		bglPanel.setOpaque(false);
		bglPanel.setBorder(new TitledBorder(
				LineBorder.createGrayLineBorder(), resources.getString("blood-glucose")));

		Insets labelInsets = new Insets(0, 2, 0, 2);
		Insets insets = new Insets(0, 2, 0, 2);
		// Each row of the glucose section is laid out as a right-aligned label in column 0, the
		// field in column 1 and its entry-method light in column 2, on rows 0 to 4.
		bglPanel.add(latestBGLabel, Utils.getGridBagConstraints(latestBGLabel, 0, 0, 1, 1,
				GridBagConstraints.EAST, labelInsets));
		bglPanel.add(latestBGField, Utils.getGridBagConstraints(latestBGField, 1, 0, 1, 1,
				GridBagConstraints.WEST, insets));
		bglPanel.add(latestBGLight, Utils.getGridBagConstraints(latestBGLight, 2, 0, 1, 1,
				GridBagConstraints.WEST, insets));

		bglPanel.add(targetBGLabel, Utils.getGridBagConstraints(targetBGLabel, 0, 1, 1, 1,
				GridBagConstraints.EAST, labelInsets));
		bglPanel.add(targetBGField, Utils.getGridBagConstraints(targetBGField, 1, 1, 1, 1,
				GridBagConstraints.WEST, insets));
		bglPanel.add(targetBGLight, Utils.getGridBagConstraints(targetBGLight, 2, 1, 1, 1,
				GridBagConstraints.WEST, insets));

		bglPanel.add(minimumBGLabel, Utils.getGridBagConstraints(minimumBGLabel, 0, 2, 1, 1,
				GridBagConstraints.EAST, labelInsets));
		bglPanel.add(minimumBGField, Utils.getGridBagConstraints(minimumBGField, 1, 2, 1, 1,
				GridBagConstraints.WEST, insets));
		bglPanel.add(minimumBGLight, Utils.getGridBagConstraints(minimumBGLight, 2, 2, 1, 1,
				GridBagConstraints.WEST, insets));

		bglPanel.add(maximumBGLabel, Utils.getGridBagConstraints(maximumBGLabel, 0, 3, 1, 1,
				GridBagConstraints.EAST, labelInsets));
		bglPanel.add(maximumBGField, Utils.getGridBagConstraints(maximumBGField, 1, 3, 1, 1,
				GridBagConstraints.WEST, insets));
		bglPanel.add(maximumBGLight, Utils.getGridBagConstraints(maximumBGLight, 2, 3, 1, 1,
				GridBagConstraints.WEST, insets));

		bglPanel.add(averageBGLabel, Utils.getGridBagConstraints(averageBGLabel, 0, 4, 1, 1,
				GridBagConstraints.EAST, labelInsets));
		bglPanel.add(averageBGReadingsField, Utils.getGridBagConstraints(averageBGReadingsField, 1, 4,
				1, 1,
				GridBagConstraints.WEST, insets));
		bglPanel.add(averageBGReadingsLight, Utils.getGridBagConstraints(averageBGReadingsLight, 2, 4,
				1, 1,
				GridBagConstraints.WEST, insets));

		// The two ratio editors span all three columns on rows 5 and 6, below the glucose rows.
		bglPanel.add(insulinCHO, Utils.getGridBagConstraints(insulinCHO, 0, 5, 3, 1,
				GridBagConstraints.EAST, new Insets(0, 0, 0, 0)));
		bglPanel.add(insulinBGL, Utils.getGridBagConstraints(insulinBGL, 0, 6, 3, 1,
				GridBagConstraints.EAST, new Insets(0, 0, 0, 0)));

		// A legend that shows how each entry-method light looks for manual, automatic and unknown
		// values.
		JPanel entryMethodPanel = new JPanel(new GridBagLayout());
		entryMethodPanel.setOpaque(false);

		JLabel manualLabel = new JLabel(resources.getString("manual"));
		EntryMethodLight manualLight = new EntryMethodLight(resources);
		manualLight.setEntryMethod(EntryMethod.MANUAL);

		JLabel automaticLabel = new JLabel(resources.getString("automatic"));
		EntryMethodLight automaticLight = new EntryMethodLight(resources);
		automaticLight.setEntryMethod(EntryMethod.AUTOMATIC);

		JLabel unknownLabel = new JLabel(resources.getString("unknown"));
		EntryMethodLight unknownLight = new EntryMethodLight(resources);
		// A null entry method is the state the setters assign when no value exists, so this light
		// shows what "unknown" looks like.
		unknownLight.setEntryMethod(null);

		entryMethodPanel.add(manualLabel, Utils.getGridBagConstraints(manualLabel, 0, 0, 1, 1,
				GridBagConstraints.EAST));
		entryMethodPanel.add(manualLight, Utils.getGridBagConstraints(manualLight, 1, 0, 1, 1,
				GridBagConstraints.WEST, new Insets(0, 4, 0, 10)));
		entryMethodPanel.add(automaticLabel, Utils.getGridBagConstraints(automaticLabel, 2, 0, 1, 1,
				GridBagConstraints.EAST, new Insets(0, 10, 0, 4)));
		entryMethodPanel.add(automaticLight, Utils.getGridBagConstraints(automaticLight, 3, 0, 1, 1,
				GridBagConstraints.WEST));
		entryMethodPanel.add(unknownLabel, Utils.getGridBagConstraints(unknownLabel, 4, 0, 1, 1,
				GridBagConstraints.EAST, new Insets(0, 10, 0, 4)));
		entryMethodPanel.add(unknownLight, Utils.getGridBagConstraints(unknownLight, 5, 0, 1, 1,
				GridBagConstraints.WEST));

		// The three sections stack in one column and stretch horizontally, with vertical weights
		// of 0.2, 0.2 and 0.1.
		setLayout(new GridBagLayout());
		add(bglPanel, Utils.getGridBagConstraints(bglPanel, 0, 0, 1, 1, GridBagConstraints.WEST,
				null, GridBagConstraints.HORIZONTAL, 0.5, 0.2));
		add(insulinPanel, Utils.getGridBagConstraints(insulinPanel, 0, 1, 1, 1,
				GridBagConstraints.WEST, null, GridBagConstraints.HORIZONTAL, 0.5, 0.2));
		add(entryMethodPanel, Utils.getGridBagConstraints(entryMethodPanel, 0, 2, 1, 1,
				GridBagConstraints.WEST, null, GridBagConstraints.HORIZONTAL, 0.5, 0.1));
	}

	/**
	 * The minimum/maximum check runs only when both fields have text. Equal values pass: with
	 * minimum 4 and maximum 4, the comparison 4 > 4 is false. With minimum 10 and maximum 4, an
	 * error dialog appears and the fields revert to currentProfile. If no profile has been shown
	 * yet, that revert clears the fields. The target is not compared with either bound.
	 */
	private void bglTargetUpdated(String targetText, String minimumText, String maximumText) {

		/*
		 * Validate that the minimum BGL isn't greater than the maximum BGL
		 */
		if (minimumText != null && minimumText.length() > 0 && maximumText != null
				&& maximumText.length() > 0) {
			if (Double.parseDouble(minimumText) > Double.parseDouble(maximumText)) {
				JOptionPane.showMessageDialog(this, "Maximum BGL must be higher than minimum BGL.",
						"Blood Glucose Profile Error", JOptionPane.ERROR_MESSAGE);
				setBloodGlucoseProfile(currentProfile);
				return;
			}
		}

		// One timestamp is shared by the profile and all three of its parts. An empty field
		// becomes a null part, so a profile is built and sent even when all three fields are
		// empty.
		Patient patient = (Patient) controller.getClient().getUser();
		long timestamp = System.currentTimeMillis();
		BloodGlucoseProfileReading target = null;
		if (targetText != null && targetText.length() > 0) {
			target = new BloodGlucoseProfileReading(patient, timestamp, Double.parseDouble(targetText),
					EntryMethod.MANUAL);
		}
		BloodGlucoseProfileReading minimum = null;
		if (minimumText != null && minimumText.length() > 0) {
			minimum = new BloodGlucoseProfileReading(patient, timestamp,
					Double.parseDouble(minimumText), EntryMethod.MANUAL);
		}
		BloodGlucoseProfileReading maximum = null;
		if (maximumText != null && maximumText.length() > 0) {
			maximum = new BloodGlucoseProfileReading(patient, timestamp,
					Double.parseDouble(maximumText), EntryMethod.MANUAL);
		}

		BloodGlucoseProfile profile = new BloodGlucoseProfile(patient, timestamp, target, minimum,
				maximum);
		// Sends the profile first and then displays it, which also makes it the new
		// currentProfile.
		controller.newBloodGlucoseProfile(profile);
		setBloodGlucoseProfile(profile);
	}

	/**
	 * The second argument of updateValue receives the reading's date and time on two lines as
	 * HTML.
	 */
	private void setLatestBloodGlucose(BloodGlucoseReading reading) {
		if (reading != null) {
			String date = Utils.formatDate(reading.getTimestamp());
			String time = Utils.formatTime(reading.getTimestamp());
			latestBGField.updateValue(reading.getValueAsString(), "<html>" + date + "<br>" + time
					+ "</html>");
			latestBGLight.setEntryMethod(reading.getEntryMethod());
		} else {
			// A null reading clears the value and its date, and switches the light to the unknown
			// state.
			latestBGField.updateValue(null, null);
			latestBGLight.setEntryMethod(null);
		}
	}

	/**
	 * On null, the three values are cleared but the lights and currentProfile keep their earlier
	 * state; a missing profile from the server therefore does not erase the rollback target.
	 */
	private void setBloodGlucoseProfile(BloodGlucoseProfile profile) {
		if (profile == null) {
			targetBGField.updateValue(null, null);
			minimumBGField.updateValue(null, null);
			maximumBGField.updateValue(null, null);
			return;
		}

		currentProfile = profile;

		String date = Utils.formatDate(profile.getTimestamp());
		String time = Utils.formatTime(profile.getTimestamp());

		if (profile.getTargetBGL() != null) {
			targetBGField.updateValue(profile.getTargetBGL().getValue(), "<html>" + date + "<br>" + time
					+ "</html>");
			targetBGLight.setEntryMethod(profile.getTargetBGL().getEntryMethod());
		} else {
			// A missing part still shows the profile's date and time. Its light is set to MANUAL
			// instead of unknown, because profiles built by this panel are manual.
			targetBGField.updateValue(null, "<html>" + date + "<br>" + time + "</html>");
			targetBGLight.setEntryMethod(EntryMethod.MANUAL);
		}

		if (profile.getMinimumBGL() != null) {
			minimumBGField.updateValue(profile.getMinimumBGL().getValue(), "<html>" + date + "<br>"
					+ time + "</html>");
			minimumBGLight.setEntryMethod(profile.getMinimumBGL().getEntryMethod());
		} else {
			minimumBGField.updateValue(null, "<html>" + date + "<br>" + time + "</html>");
			minimumBGLight.setEntryMethod(EntryMethod.MANUAL);
		}

		if (profile.getMaximumBGL() != null) {
			maximumBGField.updateValue(profile.getMaximumBGL().getValue(), "<html>" + date + "<br>"
					+ time + "</html>");
			maximumBGLight.setEntryMethod(profile.getMaximumBGL().getEntryMethod());
		} else {
			maximumBGField.updateValue(null, "<html>" + date + "<br>" + time + "</html>");
			maximumBGLight.setEntryMethod(EntryMethod.MANUAL);
		}
	}

	/**
	 * NaN means no average is known. Otherwise the value is shown to one decimal place, so 6.04
	 * becomes "6.0", and the light is marked AUTOMATIC because the server computed the value.
	 */
	private void setAverageBGLReadings(double average) {
		if (!Double.isNaN(average)) {
			averageBGReadingsField.updateValue(String.format("%.1f", average), null);
			averageBGReadingsLight.setEntryMethod(EntryMethod.AUTOMATIC);
		} else {
			averageBGReadingsField.updateValue(null, null);
			averageBGReadingsLight.setEntryMethod(null);
		}
	}

	private void setBasalBolus(double basal, double foodBolus, double correctionBolus,
			double extendedBolus, double multiwaveBolus, double fastActingBolus, double slowActingBolus,
			double otherBolus, double total24hr, double total48hr, double total72hr) {
		// Old rows are removed first so that repeated calls do not stack up.
		insulinPanel.removeAll();

		logger.debug("setBasalBolus: basal=" + basal + ", foodBolus=" + foodBolus + ", correctionBolus="
				+ correctionBolus + ", extendedBolus=" + extendedBolus + ", multiwaveBolus="
				+ multiwaveBolus + ", fastActingBolus=" + fastActingBolus + ", slowActingBolus="
				+ slowActingBolus + ", otherBolus=" + otherBolus + ", insulin24Hour=" + total24hr
				+ ", insulin48Hour=" + total48hr + ", insulin72Hour=" + total72hr);

		// The calendar is moved back one day at a time to label the three daily totals with
		// yesterday, two days ago and three days ago. These match the day buckets that update
		// uses.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		Date yesterday = calendar.getTime();
		String dot = "Total insulin " + Utils.formatDate(yesterday);

		calendar.add(Calendar.DAY_OF_MONTH, -1);
		Date twoDaysAgo = calendar.getTime();
		String dtt = "Total insulin " + Utils.formatDate(twoDaysAgo);

		calendar.add(Calendar.DAY_OF_MONTH, -1);
		Date threeDaysAgo = calendar.getTime();
		String dtrt = "Total insulin " + Utils.formatDate(threeDaysAgo);

		// Each call returns the next free row and adds a row only for a non-zero, non-NaN value,
		// so yPos ends up counting the rows actually added.
		int yPos = 0;
		yPos = createInsulinBox(resources.getString("basal"), basal, yPos);
		yPos = createInsulinBox(resources.getString("food_bolus"), foodBolus, yPos);
		yPos = createInsulinBox(resources.getString("correction_bolus"), correctionBolus, yPos);
		yPos = createInsulinBox(resources.getString("extended_bolus"), extendedBolus, yPos);
		yPos = createInsulinBox(resources.getString("multiwave_bolus"), multiwaveBolus, yPos);
		yPos = createInsulinBox(resources.getString("other_bolus"), otherBolus, yPos);
		yPos = createInsulinBox(resources.getString("fast_acting_bolus"), fastActingBolus, yPos);
		yPos = createInsulinBox(resources.getString("slow_acting_bolus"), slowActingBolus, yPos);
		// A NaN total is passed as 0. createInsulinBox skips zero, so either way no row appears.
		yPos = createInsulinBox(dot, Double.isNaN(total24hr) ? 0 : total24hr, yPos);
		yPos = createInsulinBox(dtt, Double.isNaN(total48hr) ? 0 : total48hr, yPos);
		yPos = createInsulinBox(dtrt, Double.isNaN(total72hr) ? 0 : total72hr, yPos);

		// Zero rows means every value was zero or NaN, as in the reset that update performs with
		// all NaN arguments; a single placeholder label is shown instead.
		if (yPos == 0) {
			JLabel none = new JLabel(resources.getString("no_insulin_readings_found"));
			insulinPanel.add(none, Utils.getGridBagConstraints(none, 0, 0, 18));
		}
	}

	/**
	 * Adds a row for the value if it is non-zero and returns the next free row.
	 */
	private int createInsulinBox(String label, double value, int yPos) {
		// Example: yPos 3 and value 2.5 add a row at 3 and return 4, while a value of 0 or NaN
		// adds nothing and returns 3.
		int incrementYPos = 0;
		if (!Double.isNaN(value) && value != 0) {
			PatientRecordReading box = new PatientRecordReading(label, null, false, false, false,
					null, resources);
			// The value is shown to one decimal place, so 12.345 is shown as "12.3".
			box.setValue(String.format("%.1f", value));
			insulinPanel.add(
					box.getLabel(),
					Utils.getGridBagConstraints(box.getLabel(), 0, yPos, 1, 1, GridBagConstraints.EAST,
							new Insets(0, 2, 0, 2)));
			insulinPanel.add(
					box.getField(),
					Utils.getGridBagConstraints(box.getField(), 1, yPos, 1, 1, GridBagConstraints.CENTER,
							new Insets(0, 2, 0, 2)));
			insulinPanel.add(
					box.getLight(),
					Utils.getGridBagConstraints(box.getLight(), 2, yPos, 1, 1, GridBagConstraints.CENTER,
							new Insets(0, 2, 0, 2)));
			incrementYPos++;
		}
		return yPos + incrementYPos;
	}

	private void setInsulinCHO(InsulinCHOReading reading) {
		insulinCHO.updateReading(reading);
	}

	private void setInsulinBGL(InsulinBGLReading reading) {
		insulinBGL.updateReading(reading);
	}

	void update() {
		// Every display is reset before any request is sent, so values from an earlier update are
		// not shown while the new replies are pending.
		setLatestBloodGlucose(null);
		setBasalBolus(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
				Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
		setInsulinBGL(null);
		setInsulinCHO(null);
		setBloodGlucoseProfile(null);
		setAverageBGLReadings(Double.NaN);

		final Patient patient = (Patient) controller.getClient().getUser();

		Calendar cal = Calendar.getInstance();
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
		int millis = cal.get(Calendar.MILLISECOND);

		// This is the "cut-off" until which we count things
		final long DAY = 24 * 60 * 60 * 1000;
		// Subtracting today's hours, minutes, seconds and milliseconds gives the start of the
		// current local day. At 14:30:15.250, that is 14·3,600,000 + 30·60,000 + 15·1000 + 250 ms
		// earlier. Today is excluded from all three buckets.
		final long endTimestamp = cal.getTimeInMillis() - hours * 60 * 60 * 1000 - minutes * 60 * 1000
				- seconds * 1000 - millis;
		final long threeDayStartTimestamp = endTimestamp - DAY * 3;
		// day1Timestamp..endTimestamp is yesterday, day2Timestamp..day1Timestamp is two days ago
		// and day3Timestamp..day2Timestamp is three days ago. day3Timestamp equals
		// threeDayStartTimestamp.
		final long day1Timestamp = endTimestamp - DAY;
		final long day2Timestamp = day1Timestamp - DAY;
		final long day3Timestamp = day2Timestamp - DAY;

		logger.debug("now=" + cal + ", ms=" + cal.getTimeInMillis());
		logger.debug("endTimestamp=" + endTimestamp + ", threeDayStartTimestamp=" + threeDayStartTimestamp
				+ ", day1Timestamp=" + day1Timestamp + ", day2Timestamp=" + day2Timestamp
				+ ", day3Timestamp=" + day3Timestamp);

		OtherDataRequest dataRequest = new OtherDataRequest(
				DataRequestType.LATEST_BLOOD_GLUCOSE_PROFILE, patient.getId());
		controller.getClient().getSession().sendDataRequest(dataRequest, new DataListener() {
			@Override
			public void handleData(Serializable data) {
				// A null reply or one of another type is dropped, so the profile fields keep the
				// cleared state set above.
				if (data == null || !(data instanceof BloodGlucoseProfile)) {
					return;
				}

				BloodGlucoseProfile profile = (BloodGlucoseProfile) data;
				logger.debug("Got a Blood Glucose profile: " + profile.toString());
				setBloodGlucoseProfile(profile);
			}
		});

		dataRequest = new OtherDataRequest(DataRequestType.LATEST_BLOOD_GLUCOSE_READING,
				patient.getId());
		controller.getClient().getSession().sendDataRequest(dataRequest, new DataListener() {
			@Override
			public void handleData(Serializable data) {
				if (data == null || !(data instanceof BloodGlucoseReading)) {
					return;
				}

				BloodGlucoseReading reading = (BloodGlucoseReading) data;
				logger.debug("Got a Blood Glucose reading: " + reading.toString());
				setLatestBloodGlucose(reading);
			}
		});

		dataRequest = new OtherDataRequest(DataRequestType.AVG_BLOOD_GLUCOSE, patient.getId());
		controller.getClient().getSession().sendDataRequest(dataRequest, new DataListener() {
			@Override
			public void handleData(Serializable data) {
				if (data == null) {
					return;
				}
				// The reply is cast straight to Double; a null reply leaves the average in its NaN
				// state.
				setAverageBGLReadings(((Double) data).doubleValue());
			}
		});

		// Asks for the patient's InsulinCHOReading rows, newest first.
		DataRequest latestRequest = new DataRequest(InsulinCHOReading.class, "patientID == thePatientId", null,
				"timestamp descending", 0, 1, null, "int thePatientId", new Object[] { patient.getId() });
		controller.getClient().getSession().sendDataRequest(latestRequest, new DataListener() {
			@Override
			public void handleData(ArrayList<Persistable> data) {
				// Only a list holding exactly one InsulinCHOReading is accepted; anything else
				// leaves the editor cleared.
				if (data == null || data.size() != 1 || data.get(0) == null
						|| !(data.get(0) instanceof InsulinCHOReading)) {
					return;
				}
				InsulinCHOReading reading = (InsulinCHOReading) data.get(0);
				logger.debug("Got an Insulin CHO reading: " + reading.toString());
				setInsulinCHO(reading);
			}
		});

		// The same latest-one query as above, for the insulin-to-BGL ratio.
		latestRequest = new DataRequest(InsulinBGLReading.class, "patientID == thePatientId", null,
				"timestamp descending", 0, 1, null, "int thePatientId", new Object[] { patient.getId() });
		controller.getClient().getSession().sendDataRequest(latestRequest, new DataListener() {
			@Override
			public void handleData(ArrayList<Persistable> data) {
				if (data == null || data.size() != 1 || data.get(0) == null
						|| !(data.get(0) instanceof InsulinBGLReading)) {
					return;
				}

				InsulinBGLReading reading = (InsulinBGLReading) data.get(0);
				logger.debug("Got an Insulin BGL reading: " + reading.toString());
				setInsulinBGL(reading);
			}
		});

		// make sure only one thread gets the readings at a time
		if (gettingInsulinData) {
			// Returning here leaves the insulin section showing the "no readings" placeholder from
			// the reset above.
			return;
		}
		gettingInsulinData = true;

		final ArrayList<InsulinBasalDailyTotalReading> basalReadings = new ArrayList<InsulinBasalDailyTotalReading>();
		final ArrayList<InsulinBolusReading> bolusReadings = new ArrayList<InsulinBolusReading>();

		// The count of 2 is one per reply, basal and bolus. Each listener counts down on both its
		// null path and its data path, so await returns once both replies have arrived.
		final CountDownLatch latch = new CountDownLatch(2);

		// The accumulators are filled only after the await, from the lists that the listeners
		// fill.
		double basal = 0d;
		double foodBolus = 0d;
		double correctionBolus = 0d;
		double extendedBolus = 0d;
		double multiwaveBolus = 0d;
		double fastActingBolus = 0d;
		double slowActingBolus = 0d;
		double otherBolus = 0d;
		double insulin24Hour = 0d;
		double insulin48Hour = 0d;
		double insulin72Hour = 0d;

		// The range runs from the start of three days ago, inclusive, up to the start of today,
		// exclusive, with the numbers written into the query text itself.
		String rangeQueryString = "timestamp >= " + threeDayStartTimestamp + " && timestamp < "
				+ endTimestamp + " && patientID == " + patient.getId();

		DataRequest basalRequest = new DataRequest(InsulinBasalDailyTotalReading.class,
				rangeQueryString, null, null, -1, -1, null, null, new Object[0]);

		controller.getClient().getSession().sendDataRequest(basalRequest, new DataListener() {
			@Override
			public void handleData(ArrayList<Persistable> data) {
				logger.debug("Got some data - Insulin Basal Daily Total Readings");
				if (data == null) {
					latch.countDown();
					return;
				}
				for (Persistable p : data) {
					// Each element is cast to the requested class; the lists are read only after
					// the latch opens.
					basalReadings.add((InsulinBasalDailyTotalReading) p);
				}
				latch.countDown();
			}
		});

		DataRequest bolusRequest = new DataRequest(InsulinBolusReading.class, rangeQueryString, null,
				null, -1, -1, null, null, new Object[0]);
		controller.getClient().getSession().sendDataRequest(bolusRequest, new DataListener() {
			@Override
			public void handleData(ArrayList<Persistable> data) {
				logger.debug("Got some data - Insulin Bolus Readings");
				if (data == null) {
					latch.countDown();
					return;
				}
				for (Persistable p : data) {
					bolusReadings.add((InsulinBolusReading) p);
				}
				latch.countDown();
			}
		});

		// wait for all the requests to be returned
		logger.debug("Waiting for data for insulin panel");
		try {
			// An interruption is logged and the code goes on with whatever the lists hold at that
			// point.
			latch.await();
		} catch (InterruptedException e) {
			logger.error("Ignored InterruptedException", e);
		}
		gettingInsulinData = false;

		// parse the data and display in current day panel
		for (InsulinBasalDailyTotalReading reading : basalReadings) {
			// Each basal reading falls into one of three half-open day ranges. A reading from
			// yesterday is added to the 24-hour total and also becomes the basal figure, so when
			// there are several such readings, the last one in list order is shown as basal.
			long ts = reading.getTimestamp();
			if (ts >= day3Timestamp && ts < day2Timestamp) {
				insulin72Hour += reading.getValue().doubleValue();
			} else if (ts >= day2Timestamp && ts < day1Timestamp) {
				insulin48Hour += reading.getValue().doubleValue();
			} else if (ts >= day1Timestamp && ts < endTimestamp) {
				insulin24Hour += reading.getValue().doubleValue();
				basal = reading.getValue().doubleValue();
			}
		}

		double value = 0d;
		for (InsulinBolusReading reading : bolusReadings) {
			long ts = reading.getTimestamp();
			// Bolus readings from two or three days ago count only toward that day's total.
			// Yesterday's bolus readings are split by type code, 1 to 6 here, with any other code
			// counted as other, and each is also added to the 24-hour total.
			value = reading.getValue().doubleValue();
			if (ts >= day3Timestamp && ts < day2Timestamp) {
				// if 72 hour readings
				insulin72Hour += value;
			} else if (ts >= day2Timestamp && ts < day1Timestamp) {
				// if 48 hour readings
				insulin48Hour += value;
			} else if (ts >= day1Timestamp && ts < endTimestamp) {
				// if current day readings, split by bolus type
				switch (reading.getBolusType()) {
				case 1:
					foodBolus += value;
					break;
				case 2:
					correctionBolus += value;
					break;
				case 3:
					extendedBolus += value;
					break;
				case 4:
					multiwaveBolus += value;
					break;
				case 5:
					slowActingBolus += value;
					break;
				case 6:
					fastActingBolus += value;
					break;
				default:
					otherBolus += value;
					break;
				}
				insulin24Hour += value;
			}
		}

		// Rebuilds the insulin section; totals that are still zero get no row.
		setBasalBolus(basal, foodBolus, correctionBolus, extendedBolus, multiwaveBolus, fastActingBolus,
				slowActingBolus, otherBolus, insulin24Hour, insulin48Hour, insulin72Hour);
	}
}
