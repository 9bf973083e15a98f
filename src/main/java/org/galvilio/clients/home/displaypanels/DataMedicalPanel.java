/*
 * Shows a patient's latest medical readings in a Swing panel and lets the user enter new ones by
 * hand. init builds one editor per reading type and gives each a listener. The listener turns an
 * entered value into a timestamped manual reading, hands it to the controller and then shows it
 * through the matching setter. update clears every display and asks the client session for the
 * newest stored reading of each type, with callbacks that feed the same setters. The weight and
 * height setters also recompute a read-only BMI field, so both entered and fetched values reach
 * the screen through the setters.
 */
package org.galvilio.clients.home.displaypanels;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.DoubleFormatter;
import org.galvilio.clients.ReadingListener;
import org.galvilio.clients.ShortFormatter;
import org.galvilio.clients.gui.DoubleValueReadingEditor;
import org.galvilio.clients.gui.NewValueEvent;
import org.galvilio.clients.gui.NewValueListener;
import org.galvilio.clients.gui.PatientRecordReading;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.readings.ACRReading;
import org.galvilio.readings.BloodPressureReading;
import org.galvilio.readings.CholesterolReading;
import org.galvilio.readings.CreatinineReading;
import org.galvilio.readings.EntryMethod;
import org.galvilio.readings.HDLReading;
import org.galvilio.readings.HbA1cReading;
import org.galvilio.readings.HeightReading;
import org.galvilio.readings.LDLReading;
import org.galvilio.readings.Reading;
import org.galvilio.readings.SevereHyperglycaemiaEpisodesReading;
import org.galvilio.readings.SevereHypoglycaemiaEpisodesReading;
import org.galvilio.readings.TriglyceridesReading;
import org.galvilio.readings.WeightReading;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;
import org.galvilio.shared.datarequests.DataRequest;

public class DataMedicalPanel extends JPanel {

	private static final Logger logger = Logger
			.getLogger(DataMedicalPanel.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Editor for body weight; its listener creates WeightReading values, and its current text is
	 * one of the two inputs that setBMI parses.
	 */
	private PatientRecordReading m_weight;

	/**
	 * Editor for height; its current text is the other input that setBMI parses.
	 */
	private PatientRecordReading m_height;

	/**
	 * Assigned in init from the bmi resource key, so it stays null until the constructor has run
	 * init.
	 */
	private JLabel bmiLabel = null;

	/**
	 * Created when the field is initialised, before init runs, so init only sizes and locks it;
	 * setBMI is its only writer, filling in a two-decimal figure or a placeholder.
	 */
	private JTextField bmiField = new JTextField();

	private PatientRecordReading m_hba1c = null;

	private PatientRecordReading m_cr = null;

	private PatientRecordReading m_acr = null;

	private PatientRecordReading m_tg = null;

	private PatientRecordReading m_ch = null;

	private PatientRecordReading m_ldl = null;

	private PatientRecordReading m_hdl = null;

	/**
	 * Two-part editor whose parts are shown joined by a slash; unlike the single-value editors,
	 * its listener reads the combined value from the editor itself rather than from the event.
	 */
	private DoubleValueReadingEditor bp = null;

	private PatientRecordReading hypoglycaemia = null;

	private PatientRecordReading hyperglycaemia = null;

	/**
	 * Gives access to the logged-in client, whose user supplies the patient for new readings and
	 * whose session serves the data requests in update.
	 */
	private HomeGuiController controller = null;

	/**
	 * Source of the label and border texts that init looks up by key; a missing key makes
	 * getString throw MissingResourceException and aborts construction.
	 */
	private ResourceBundle resources = null;

	public DataMedicalPanel(HomeGuiController controller,
			ResourceBundle resources) {
		// Lets the parent container's background show through; the three sub-panels built in init
		// do the same.
		setOpaque(false);
		// Both fields are set before init is called because init reads resources at once and its
		// listeners reach the controller; reversing the order would fail with a
		// NullPointerException on the first getString.
		this.controller = controller;
		this.resources = resources;
		init();
	}

	/**
	 * Initialize the panel
	 * 
	 */
	private void init() {

		bmiLabel = new JLabel(resources.getString("bmi"));
		// Fixing both the minimum and the preferred size at 50 by 22 keeps the BMI box from
		// collapsing in the GridBagLayout, since the text field is created without a column count.
		Dimension d = new Dimension(50, 22);
		bmiField.setMinimumSize(d);
		bmiField.setPreferredSize(d);
		// Neither editable nor focusable, because the value is only derived from weight and height
		// and is never sent as a reading.
		bmiField.setEditable(false);
		bmiField.setFocusable(false);

		// The label here is a fixed string rather than a resource key, as is the height label,
		// unlike the editors further down.
		m_weight = new PatientRecordReading("Weight (kg)", null, false, false,
				new DoubleFormatter(0.0, 999.9), resources, true);
		m_weight.addNewValueListener(new NewValueListener() {

			@Override
			public void newValue(NewValueEvent e) {
				logger.debug("New value: " + e.getValue());
				// The reading is stamped with the current wall-clock time and marked MANUAL. The
				// cast requires the client's user to be a Patient, and an unparsable value throws
				// NumberFormatException before anything is sent or shown.
				WeightReading w = new WeightReading((Patient) controller
						.getClient().getUser(), System.currentTimeMillis(),
						Double.parseDouble(e.getValue()), EntryMethod.MANUAL);
				// The controller receives the reading first, and only then does setWeight show it
				// and recompute BMI.
				controller.newReading(w);
				setWeight(w);
			}
		});

		m_height = new PatientRecordReading("Height (m)", null, false, false,
				new DoubleFormatter(0.0, 9.9, 2), resources, true);
		m_height.addNewValueListener(new NewValueListener() {

			@Override
			public void newValue(NewValueEvent e) {
				logger.debug("New value: " + e.getValue());
				HeightReading h = new HeightReading((Patient) controller
						.getClient().getUser(), System.currentTimeMillis(),
						Double.parseDouble(e.getValue()), EntryMethod.MANUAL);
				controller.newReading(h);
				// setHeight also triggers a BMI recompute, so entering either weight or height
				// refreshes the BMI box.
				setHeight(h);
			}
		});

		// The two episode editors use a ShortFormatter built without arguments, while their
		// listeners parse the entered text with Integer.parseInt.
		hypoglycaemia = new PatientRecordReading(
				resources.getString("hypoglycaemia"), null, false, false,
				new ShortFormatter(), resources, true);
		hypoglycaemia.addNewValueListener(new NewValueListener() {

			@Override
			public void newValue(NewValueEvent e) {
				// Same flow as the other listeners: build a MANUAL reading for the current user at
				// the present time, pass it to the controller, then display it.
				SevereHypoglycaemiaEpisodesReading shr = new SevereHypoglycaemiaEpisodesReading(
						(Patient) controller.getClient().getUser(), System
								.currentTimeMillis(), Integer.parseInt(e
								.getValue()), EntryMethod.MANUAL);
				controller.newReading(shr);
				setSevereHypoglycaemiaEpisodes(shr);

			}
		});

		hyperglycaemia = new PatientRecordReading(
				resources.getString("dka"), null, false, false,
				new ShortFormatter(), resources, true);
		hyperglycaemia.addNewValueListener(new NewValueListener() {

			@Override
			public void newValue(NewValueEvent e) {
				SevereHyperglycaemiaEpisodesReading shr = new SevereHyperglycaemiaEpisodesReading(
						(Patient) controller.getClient().getUser(), System
								.currentTimeMillis(), Integer.parseInt(e
								.getValue()), EntryMethod.MANUAL);
				controller.newReading(shr);
				setSevereHyperglycaemiaEpisodes(shr);

			}
		});

		// The lab-result editors from here down to HDL use a DoubleFormatter built without
		// arguments and take their labels from the resource bundle.
		m_hba1c = new PatientRecordReading(
				resources.getString("hba1c"), null, false, false,
				new DoubleFormatter(), resources, true);
		m_hba1c.addNewValueListener(new NewValueListener() {

			@Override
			public void newValue(NewValueEvent e) {
				HbA1cReading hba1c = new HbA1cReading((Patient) controller
						.getClient().getUser(), System.currentTimeMillis(),
						Double.parseDouble(e.getValue()), EntryMethod.MANUAL);
				controller.newReading(hba1c);
				setHbA1c(hba1c);
			}
		});

		m_cr = new PatientRecordReading(
				resources.getString("creatinine"), null, false, false,
				new ShortFormatter((short) 0, (short) 999), resources, true);
		m_cr.addNewValueListener(new NewValueListener() {

			@Override
			public void newValue(NewValueEvent e) {
				// Creatinine is parsed as a short, matching the ShortFormatter built with 0 and
				// 999; text outside the short range would throw NumberFormatException here.
				CreatinineReading cr = new CreatinineReading((Patient) controller
						.getClient().getUser(), System.currentTimeMillis(),
						Short.parseShort(e.getValue()), EntryMethod.MANUAL);
				controller.newReading(cr);
				setCreatinine(cr);
			}
		});

		m_acr = new PatientRecordReading(
				resources.getString("acr"), null, false, false,
				new DoubleFormatter(), resources, true);
		m_acr.addNewValueListener(new NewValueListener() {

			@Override
			public void newValue(NewValueEvent e) {
				ACRReading acr = new ACRReading((Patient) controller
						.getClient().getUser(), System.currentTimeMillis(),
						Double.parseDouble(e.getValue()), EntryMethod.MANUAL);
				controller.newReading(acr);
				setACR(acr);
			}
		});

		m_tg = new PatientRecordReading(
				resources.getString("trigs"), null, false, false,
				new DoubleFormatter(), resources, true);
		m_tg.addNewValueListener(new NewValueListener() {

			@Override
			public void newValue(NewValueEvent e) {
				TriglyceridesReading tg = new TriglyceridesReading(
						(Patient) controller.getClient().getUser(), System
								.currentTimeMillis(), Double.parseDouble(e
								.getValue()), EntryMethod.MANUAL);
				controller.newReading(tg);
				setTriglycerides(tg);
			}
		});

		m_ch = new PatientRecordReading(
				resources.getString("chol"), null, false, false,
				new DoubleFormatter(), resources, true);
		m_ch.addNewValueListener(new NewValueListener() {

			@Override
			public void newValue(NewValueEvent e) {
				CholesterolReading ch = new CholesterolReading((Patient) controller
						.getClient().getUser(), System.currentTimeMillis(),
						Double.parseDouble(e.getValue()), EntryMethod.MANUAL);
				controller.newReading(ch);
				setCholesterol(ch);
			}
		});

		m_ldl = new PatientRecordReading(
				resources.getString("ldl"), null, false, false,
				new DoubleFormatter(), resources, true);
		m_ldl.addNewValueListener(new NewValueListener() {

			@Override
			public void newValue(NewValueEvent e) {
				LDLReading ch = new LDLReading((Patient) controller.getClient()
						.getUser(), System.currentTimeMillis(), Double
						.parseDouble(e.getValue()), EntryMethod.MANUAL);
				controller.newReading(ch);
				setLDL(ch);
			}
		});

		m_hdl = new PatientRecordReading(
				resources.getString("hdl"), null, false, false,
				new DoubleFormatter(), resources, true);
		m_hdl.addNewValueListener(new NewValueListener() {

			@Override
			public void newValue(NewValueEvent e) {
				HDLReading ch = new HDLReading((Patient) controller.getClient()
						.getUser(), System.currentTimeMillis(), Double
						.parseDouble(e.getValue()), EntryMethod.MANUAL);
				controller.newReading(ch);
				setHDL(ch);
			}
		});

		// Blood pressure is entered as two numbers, each with its own ShortFormatter built with 0
		// and 999, and shown separated by a slash.
		bp = new DoubleValueReadingEditor(
				resources.getString("bp"), "/", null, false, false, true,
				new ShortFormatter((short)0, (short)999), new ShortFormatter((short)0, (short)999),
				resources, true);
		bp.addNewValueListener(new NewValueListener() {

			@Override
			public void newValue(NewValueEvent e) {
				// The stored value comes from BloodPressureReading.encodePressure applied to the
				// editor's current value; the event's own value is not used here.
				BloodPressureReading ch = new BloodPressureReading(
						(Patient) controller.getClient().getUser(), System
								.currentTimeMillis(),
						BloodPressureReading.encodePressure(bp.getValue()),
						EntryMethod.MANUAL);
				controller.newReading(ch);
				setBloodPressure(ch);
			}
		});

		// The panel is split into three titled groups: body measurements, lab results and severe
		// episodes.
		JPanel panel1, panel2, panel3;

		panel1 = new JPanel(new GridBagLayout());
		panel1.setOpaque(false);
		panel1.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),
				resources.getString("weight-height")));
		// The weight and height editors are laid out as separate parts on one grid: the label in
		// column 0, the text field in 1, the edit button in 2 with a wider left inset of 7, and
		// the status light in 3; row 0 is weight and row 1 is height.
		panel1.add(
				m_weight.getLabel(),
				Utils.getGridBagConstraints(m_weight.getLabel(), 0, 0, 1, 1,
						GridBagConstraints.EAST));
		panel1.add(m_weight.getField().getField(), Utils
				.getGridBagConstraints(m_weight.getField().getField(), 1, 0,
						1, 1, GridBagConstraints.WEST));
		panel1.add(m_weight.getField().getButton(), Utils
				.getGridBagConstraints(m_weight.getField().getButton(), 2, 0,
						1, 1, GridBagConstraints.WEST,
						new Insets(2, 7, 2, 2)));
		panel1.add(
				m_weight.getLight(),
				Utils.getGridBagConstraints(m_weight.getLight(), 3, 0, 1, 1,
						GridBagConstraints.CENTER));
		panel1.add(
				m_height.getLabel(),
				Utils.getGridBagConstraints(m_height.getLabel(), 0, 1, 1, 1,
						GridBagConstraints.EAST));
		panel1.add(m_height.getField().getField(), Utils
				.getGridBagConstraints(m_height.getField().getField(), 1, 1,
						1, 1, GridBagConstraints.WEST));
		panel1.add(m_height.getField().getButton(), Utils
				.getGridBagConstraints(m_height.getField().getButton(), 2, 1,
						1, 1, GridBagConstraints.WEST,
						new Insets(2, 7, 2, 2)));
		panel1.add(
				m_height.getLight(),
				Utils.getGridBagConstraints(m_height.getLight(), 3, 1, 1, 1,
						GridBagConstraints.CENTER));
		// BMI sits on row 2 below them and uses only the label and field columns, since it has no
		// button or light.
		panel1.add(bmiLabel, Utils.getGridBagConstraints(bmiLabel, 0, 2, 1, 1,
				GridBagConstraints.EAST));
		panel1.add(bmiField, Utils.getGridBagConstraints(bmiField, 1, 2, 1, 1,
				GridBagConstraints.WEST));

		panel2 = new JPanel(new GridBagLayout());
		panel2.setOpaque(false);
		panel2.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),
				resources.getString("diabetes_details")));
		// The lab-result editors are added whole, one per row in column 0, from HbA1c at row 0
		// down to blood pressure at row 7, each anchored east.
		panel2.add(m_hba1c,
				Utils.getGridBagConstraints(m_hba1c, 0, 0, GridBagConstraints.EAST));
		panel2.add(m_cr,
				Utils.getGridBagConstraints(m_cr, 0, 1, GridBagConstraints.EAST));
		panel2.add(m_acr,
				Utils.getGridBagConstraints(m_cr, 0, 2, GridBagConstraints.EAST));
		panel2.add(m_tg,
				Utils.getGridBagConstraints(m_tg, 0, 3, GridBagConstraints.EAST));
		panel2.add(m_ch,
				Utils.getGridBagConstraints(m_ch, 0, 4, GridBagConstraints.EAST));
		panel2.add(m_ldl,
				Utils.getGridBagConstraints(m_ldl, 0, 5, GridBagConstraints.EAST));
		panel2.add(m_hdl,
				Utils.getGridBagConstraints(m_hdl, 0, 6, GridBagConstraints.EAST));
		panel2.add(bp,
				Utils.getGridBagConstraints(bp, 0, 7, GridBagConstraints.EAST));

		panel3 = new JPanel(new GridBagLayout());
		panel3.setOpaque(false);
		panel3.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),
				resources.getString("severe_episodes")));
		// Hypoglycaemia is row 0 and hyperglycaemia row 1 of the episodes group.
		panel3.add(hypoglycaemia,
				Utils.getGridBagConstraints(hypoglycaemia, 0, 0,
						GridBagConstraints.EAST));
		panel3.add(hyperglycaemia,
				Utils.getGridBagConstraints(hyperglycaemia, 0, 1,
						GridBagConstraints.EAST));

		// The outer grid stacks the groups from top to bottom as measurements, episodes, lab
		// results; each fills horizontally and gets the same 1.0 and 0.33 values as the others.
		setLayout(new GridBagLayout());
		add(panel1,
				Utils.getGridBagConstraints(panel3, 0, 0, 1, 1,
						GridBagConstraints.WEST, null, GridBagConstraints.HORIZONTAL, 1.0,
						0.33));
		add(panel3,
				Utils.getGridBagConstraints(panel3, 0, 1, 1, 1,
						GridBagConstraints.WEST, null, GridBagConstraints.HORIZONTAL, 1.0,
						0.33));
		add(panel2,
				Utils.getGridBagConstraints(panel2, 0, 2, 1, 1,
						GridBagConstraints.WEST, null, GridBagConstraints.HORIZONTAL, 1.0,
						0.33));

	}

	/**
	 * Each public setter forwards a reading, or null to clear, to its editor's updateReading; both
	 * the editor listeners and the update callbacks come through these setters.
	 */
	public void setSevereHypoglycaemiaEpisodes(
			SevereHypoglycaemiaEpisodesReading s) {
		this.hypoglycaemia.updateReading(s);
	}

	public void setSevereHyperglycaemiaEpisodes(
			SevereHyperglycaemiaEpisodesReading s) {
		this.hyperglycaemia.updateReading(s);
	}

	public void setACR(ACRReading a) {
		this.m_acr.updateReading(a);
	}

	public void setBloodPressure(BloodPressureReading b) {
		this.bp.updateReading(b);
	}

	public void setCholesterol(CholesterolReading c) {
		this.m_ch.updateReading(c);
	}

	public void setCreatinine(CreatinineReading c) {
		this.m_cr.updateReading(c);
	}

	public void setHbA1c(HbA1cReading h) {
		this.m_hba1c.updateReading(h);
	}

	public void setHDL(HDLReading h) {
		this.m_hdl.updateReading(h);
	}

	public void setLDL(LDLReading l) {
		this.m_ldl.updateReading(l);
	}

	public void setTriglycerides(TriglyceridesReading t) {
		this.m_tg.updateReading(t);
	}

	/**
	 * The weight and height setters also call setBMI, so the BMI box follows whichever of the two
	 * changed last.
	 */
	public void setWeight(WeightReading w) {
		this.m_weight.updateReading(w);
		setBMI();
	}

	public void setHeight(HeightReading h) {
		this.m_height.updateReading(h);
		setBMI();
	}

	/**
	 * Parses the text currently held by the weight and height editors rather than the reading
	 * objects, so whatever those editors display is what BMI uses.
	 */
	private void setBMI() {
		try {
			double weight = Double.parseDouble(this.m_weight.getValue());
			double height = Double.parseDouble(this.m_height.getValue());
			// Formatted to two decimal places under the default locale; a result of 22.857 shows
			// as 22.86.
			bmiField.setText(String.format("%.2f",
					Utils.calcBodyMassIndex(weight, height)));
		} catch (NumberFormatException e) {
			bmiField.setText("--");
		}
	}

	/**
	 * Needs the client to have a logged-in user and a session; it resets every display and then
	 * refetches the latest values.
	 */
	public void update() {

		// Clear all values
		setHbA1c(null);
		setCreatinine(null);
		setACR(null);
		setTriglycerides(null);
		setCholesterol(null);
		setLDL(null);
		setHDL(null);
		setBloodPressure(null);
		setSevereHypoglycaemiaEpisodes(null);
		setSevereHyperglycaemiaEpisodes(null);
		// Weight and height are cleared last, and each of these two calls also reruns setBMI.
		setWeight(null);
		setHeight(null);

		// The user's id is read once and bound into every request below.
		int userid = controller.getClient().getUser().getId();
		// Each of the twelve requests selects readings of one class whose patientID equals the
		// declared int parameter thePatientId, ordered by timestamp descending, so the newest
		// reading comes first.
		DataRequest hba1cRequest = new DataRequest(HbA1cReading.class,
				"patientID == thePatientId", null, "timestamp descending", 0L, 1L,
				null, "int thePatientId", new Object[] { Integer.valueOf(userid) });
		DataRequest crRequest = new DataRequest(CreatinineReading.class,
				"patientID == thePatientId", null, "timestamp descending", 0L, 1L,
				null, "int thePatientId", new Object[] { Integer.valueOf(userid) });
		DataRequest acrRequest = new DataRequest(ACRReading.class,
				"patientID == thePatientId", null, "timestamp descending", 0L, 1L,
				null, "int thePatientId", new Object[] { Integer.valueOf(userid) });
		DataRequest tgRequest = new DataRequest(TriglyceridesReading.class,
				"patientID == thePatientId", null, "timestamp descending", 0L, 1L,
				null, "int thePatientId", new Object[] { Integer.valueOf(userid) });
		DataRequest chRequest = new DataRequest(CholesterolReading.class,
				"patientID == thePatientId", null, "timestamp descending", 0L, 1L,
				null, "int thePatientId", new Object[] { Integer.valueOf(userid) });
		DataRequest ldlRequest = new DataRequest(LDLReading.class,
				"patientID == thePatientId", null, "timestamp descending", 0L, 1L,
				null, "int thePatientId", new Object[] { Integer.valueOf(userid) });
		DataRequest hdlRequest = new DataRequest(HDLReading.class,
				"patientID == thePatientId", null, "timestamp descending", 0L, 1L,
				null, "int thePatientId", new Object[] { Integer.valueOf(userid) });
		DataRequest bpRequest = new DataRequest(BloodPressureReading.class,
				"patientID == thePatientId", null, "timestamp descending", 0L, 1L,
				null, "int thePatientId", new Object[] { Integer.valueOf(userid) });
		DataRequest hypoRequest = new DataRequest(
				SevereHypoglycaemiaEpisodesReading.class,
				"patientID == thePatientId", null, "timestamp descending", 0L, 1L,
				null, "int thePatientId", new Object[] { Integer.valueOf(userid) });
		DataRequest hyperRequest = new DataRequest(
				SevereHyperglycaemiaEpisodesReading.class,
				"patientID == thePatientId", null, "timestamp descending", 0L, 1L,
				null, "int thePatientId", new Object[] { Integer.valueOf(userid) });
		DataRequest weightRequest = new DataRequest(WeightReading.class,
				"patientID == thePatientId", null, "timestamp descending", 0L, 1L,
				null, "int thePatientId", new Object[] { Integer.valueOf(userid) });
		DataRequest heightRequest = new DataRequest(HeightReading.class,
				"patientID == thePatientId", null, "timestamp descending", 0L, 1L,
				null, "int thePatientId", new Object[] { Integer.valueOf(userid) });

		// Each request gets its own listener, which accepts only a non-null reading of the
		// expected class and casts it. Anything else is ignored, and that display stays cleared
		// from the step above.
		controller.getClient().getSession()
				.sendDataRequest(hba1cRequest, new ReadingListener() {

					@Override
					public void giveReading(Reading reading) {
						if (reading != null && reading instanceof HbA1cReading) {
							logger.debug("Got an HbA1c reading");
							setHbA1c((HbA1cReading) reading);
						}
					}
				});

		controller.getClient().getSession()
				.sendDataRequest(crRequest, new ReadingListener() {

					@Override
					public void giveReading(Reading reading) {
						if (reading != null
								&& reading instanceof CreatinineReading) {
							logger.debug("Got a Creatinine reading");
							setCreatinine((CreatinineReading) reading);
						}
					}
				});

		controller.getClient().getSession()
				.sendDataRequest(acrRequest, new ReadingListener() {

					@Override
					public void giveReading(Reading reading) {
						if (reading != null && reading instanceof ACRReading) {
							logger.debug("Got an ACR reading");
							setACR((ACRReading) reading);
						}
					}
				});

		controller.getClient().getSession()
				.sendDataRequest(tgRequest, new ReadingListener() {

					@Override
					public void giveReading(Reading reading) {
						if (reading != null
								&& reading instanceof TriglyceridesReading) {
							logger.debug("Got a Trigs reading");
							setTriglycerides((TriglyceridesReading) reading);
						}
					}
				});

		controller.getClient().getSession()
				.sendDataRequest(chRequest, new ReadingListener() {

					@Override
					public void giveReading(Reading reading) {
						if (reading != null
								&& reading instanceof CholesterolReading) {
							logger.debug("Got a Cholesterol reading");
							setCholesterol((CholesterolReading) reading);
						}
					}
				});

		controller.getClient().getSession()
				.sendDataRequest(ldlRequest, new ReadingListener() {

					@Override
					public void giveReading(Reading reading) {
						if (reading != null && reading instanceof LDLReading) {
							logger.debug("Got an LDL reading");
							setLDL((LDLReading) reading);
						}
					}
				});

		controller.getClient().getSession()
				.sendDataRequest(hdlRequest, new ReadingListener() {

					@Override
					public void giveReading(Reading reading) {
						if (reading != null && reading instanceof HDLReading) {
							logger.debug("Got an HDL reading");
							setHDL((HDLReading) reading);
						}
					}
				});

		controller.getClient().getSession()
				.sendDataRequest(bpRequest, new ReadingListener() {

					@Override
					public void giveReading(Reading reading) {
						if (reading != null
								&& reading instanceof BloodPressureReading) {
							logger.debug("Got a Blood Pressure reading");
							// A fetched blood-pressure reading goes through setBloodPressure, the
							// same path a manual entry takes.
							setBloodPressure((BloodPressureReading) reading);
						}
					}
				});

		controller.getClient().getSession()
				.sendDataRequest(hypoRequest, new ReadingListener() {

					@Override
					public void giveReading(Reading reading) {
						if (reading != null
								&& reading instanceof SevereHypoglycaemiaEpisodesReading) {
							logger.debug("Got a severe hypoglycaemia episodes reading");
							setSevereHypoglycaemiaEpisodes((SevereHypoglycaemiaEpisodesReading) reading);
						}
					}
				});

		controller.getClient().getSession()
				.sendDataRequest(hyperRequest, new ReadingListener() {

					@Override
					public void giveReading(Reading reading) {
						if (reading != null
								&& reading instanceof SevereHyperglycaemiaEpisodesReading) {
							logger.debug("Got a severe hyperglycaemia episodes reading");
							setSevereHyperglycaemiaEpisodes((SevereHyperglycaemiaEpisodesReading) reading);
						}
					}
				});

		// Weight and height are requested last; BMI is recomputed as each reply arrives, so it
		// reflects both only after the later of the two.
		controller.getClient().getSession()
				.sendDataRequest(weightRequest, new ReadingListener() {

					@Override
					public void giveReading(Reading reading) {
						if (reading != null && reading instanceof WeightReading) {
							logger.debug("Got a Weight reading");
							setWeight((WeightReading) reading);
						}
					}
				});

		controller.getClient().getSession()
				.sendDataRequest(heightRequest, new ReadingListener() {

					@Override
					public void giveReading(Reading reading) {
						if (reading != null && reading instanceof HeightReading) {
							logger.debug("Got a Height reading");
							setHeight((HeightReading) reading);
						}
					}
				});
	}
}
