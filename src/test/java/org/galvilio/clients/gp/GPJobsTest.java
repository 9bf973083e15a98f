/*
 * Drives the GP client in-process through its real windows. Class setup resets the database,
 * writes temporary settings for server and client, starts the client with no server running and
 * keeps its showing frame. The tests run in name order and share the window, the server, gpID,
 * patientID and a lazily built patient session, so each test starts on the screen the one before
 * it left. Helpers find components by type, by text or by the label before them, and press buttons
 * in option panes. They also read and write the test database directly. patientEvents collects
 * what the patient side sees: declined, started, stopped and message notes.
 */
package org.galvilio.clients.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.galvilio.clients.SwingTestSupport.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.galvilio.clients.CallHandler;
import org.galvilio.clients.PasswordChangeOptionPane;
import org.galvilio.clients.ProgressFrame;
import org.galvilio.clients.chart.MedicalChart;
import org.galvilio.clients.gp.displaypanels.ClinicalNotesDisplayPanel;
import org.galvilio.clients.gp.displaypanels.InsulinDiagnosisDisplayPanel;
import org.galvilio.clients.gp.displaypanels.MedicalDetailsDisplayPanel;
import org.galvilio.clients.gp.displaypanels.PatientMessagesDisplayPanel;
import org.galvilio.clients.gp.displaypanels.WeightHeightMedsDisplayPanel;
import org.galvilio.clients.gui.PatientRecordReading;
import org.galvilio.server.TestDatabase;
import org.galvilio.shared.Call;
import org.galvilio.shared.CallType;
import org.galvilio.shared.Caller;
import org.galvilio.shared.ClientType;
import org.galvilio.shared.DiabetesType;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.Protocol;
import org.galvilio.shared.Recipient;
import org.galvilio.shared.RecipientType;
import org.galvilio.stub.server.CentralServer;
import org.galvilio.test.JDOCreateTestEnvironment;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The GP client's jobs G1 to G8, done as a user does them: GPMain started with the shipped
 * settings (only the port changed) before the server stand-in is up, then driven through its
 * screens as Practitioner One; results are read from the screens and the test database. Patient
 * One is on the other end of messages and calls through a session of the client's own classes
 * that logs in as a home unit. The jobs run in order on one window; the chart comes last, as once
 * drawn it is loaded again with every patient opened.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GPJobsTest {

	/**
	 * The server settings put the hub on the next port up.
	 */
	private static final int PORT = 37970;
	private static Path serverSettings;
	private static CentralServer server;
	private static Frame window;
	private static int gpID;
	private static int patientID;
	private static GP patient;
	/**
	 * Copy-on-write because session and call-handler threads add events while the test thread
	 * checks them.
	 */
	private static List<String> patientEvents = new CopyOnWriteArrayList<String>();
	/**
	 * Written by the test thread and read by the patient session's thread in callNotified.
	 */
	private static volatile boolean patientAnswers;

	@BeforeClass
	public static void startClient() throws Exception {
		// The client shows real windows, so the class is skipped on a headless system.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TestDatabase.reset();
		JDOCreateTestEnvironment.main(new String[] { TestDatabase.SETTINGS });
		// Both IDs are looked up by user name, through the user's username-password row.
		gpID = Integer.parseInt(query("SELECT u.ID FROM `USER` u JOIN USERNAMEPASSWORD p ON u.USERNAMEPASSWORD_ID_OID = p.ID WHERE p.USERNAME = 'gp1'"));
		patientID = Integer.parseInt(query("SELECT u.ID FROM `USER` u JOIN USERNAMEPASSWORD p ON u.USERNAMEPASSWORD_ID_OID = p.ID WHERE p.USERNAME = '1'"));
		// gp1 starts with no stored table configuration, whatever the test environment stores
		execute("DELETE FROM ABSTRACTPATIENTTABLECONFIGURATION WHERE USERID = ?", gpID);
		serverSettings = Files.createTempFile("server", ".settings");
		// The server settings are the test database settings with the two port lines appended.
		Files.write(serverSettings, (new String(Files.readAllBytes(new File(TestDatabase.SETTINGS).toPath()))
				+ "\nserver-port=" + PORT + "\nhub-port=" + (PORT + 1) + "\n").getBytes());

		Path settings = Files.createTempFile("gp", ".settings");
		// The replace works only if the shipped file holds exactly "server-port=37920". Replacing
		// "log-settings-path" turns that line into one starting with "#". connect-retries=1 is
		// appended.
		Files.write(settings, (new String(Files.readAllBytes(new File("settings/gp.settings").toPath()))
				.replace("server-port=37920", "server-port=" + PORT).replace("log-settings-path", "#") + "\nconnect-retries=1\n").getBytes());
		GPMain.main(new String[] { settings.toString() });
		// If several showing GPGui frames exist the last one found is kept; with none, window
		// stays null and every test fails.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof GPGui && frame.isShowing()) {
				window = frame;
			}
		}
	}

	/** The window is only hidden: closing it ends the program. */
	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.close();
		}
		if (window != null) {
			window.setVisible(false);
		}
	}

	@Test
	public void t01_g1_theConnectingScreenOffersARetryThatReachesTheLogin() throws Exception {
		// The Retry button must be showing before the server exists, which proves the connecting
		// screen came first; only then is the server started so the retry can succeed.
		AbstractButton retry = button(window, "Retry");
		server = CentralServer.start(serverSettings.toString());
		click(retry);
		assertTrue(waitFor(() -> button(window, "Log in").isEnabled()));
	}

	@Test
	public void t02_g2_aWrongPasswordIsRefusedAndTheRightOneShowsThePatients() throws Exception {
		logIn("gp1", "wrong");
		assertTrue(waitFor(() -> labels(window).contains("Incorrect user name or password.")));

		// forgotten password: asked, then sent
		all(window, JTextField.class).get(0).setText("gp1");
		click(button(window, "Forgotten password"));
		answer("e-mail address", "Yes");
		answer("has been sent", "OK");

		logIn("gp1", "gp1");
		assertTrue(waitFor(() -> labels(window).contains("Patients")));
	}

	@Test
	public void t03_g3_thePatientListIsFilledConfiguredAndTakesCalls() throws Exception {
		JTable table = find(window, JTable.class);
		// nothing stored: the built-in default, with the BG target
		JComboBox configs = find(window, JComboBox.class);
		// With nothing stored the combo shows the default configuration with four columns.
		assertTrue(waitFor(() -> "Default configuration".equals(String.valueOf(configs.getSelectedItem())) && table.getColumnCount() == 4));
		click(button(window, "Refresh"));
		// Surnames are in column 1, and the table is sorted so that One comes first.
		assertTrue(waitFor(() -> table.getRowCount() == 2 && "One".equals(table.getValueAt(0, 1))));

		// a configuration of the default's ID and surname columns
		click(button(window, "Edit"));
		find(window, JTextField.class).setText("By surname");
		// The second list holds the columns already chosen; removing indices 2 and 3 leaves the
		// first two.
		JList chosen = all(window, JList.class).get(1);
		SwingUtilities.invokeAndWait(() -> chosen.setSelectedIndices(new int[] { 2, 3 }));
		click(button(window, "< Remove"));
		click(button(window, "Save"));
		assertTrue(waitFor(() -> "1".equals(query("SELECT COUNT(*) FROM ABSTRACTPATIENTTABLECONFIGURATION WHERE USERID = " + gpID + " AND NAME = 'By surname'"))));
		// The patient table shows only the two columns left.
		assertTrue(waitFor(() -> table.getColumnCount() == 2 && table.getRowCount() == 2));

		click(button(window, "Accepting calls: No"));
		// Used only to wait for the label to flip after the click.
		button(window, "Accepting calls: Yes");
		// a call before any record was opened asks the GP too
		Call call = new Call(new Caller(patientID, "Patient One"), CallType.PRACTITIONER_CALL);
		call.addCallee(new Caller(gpID, "a Healthcare Professional"));
		patient().getSession().sendCall(call);
		// Answering No must reach the patient as a decline.
		answer("Incoming video call from Patient One", "No");
		assertTrue(waitFor(() -> patientEvents.contains("declined")));
		// Stopping the declined call clears the GP's call state for later tests.
		patient().getSession().sendCallStop(call);
	}

	@Test
	public void t04_g4_theRecordShowsAndChangesThePatientsDetails() throws Exception {
		openPatientOne();
		// A field reading "Patient" shows that the record opened.
		assertTrue(all(window, JTextField.class).stream().anyMatch(f -> "Patient".equals(f.getText())));
		typeAndEnter((JTextField) after(window, "Telephone"), "01234 567890");
		assertTrue(waitFor(() -> "01234 567890".equals(query("SELECT TELEPHONE1 FROM `USER` WHERE ID = " + patientID))));

		// a photo: a click on the picture, a file chosen
		Path picture = Files.createTempFile("photo", ".png");
		// A blank 30 by 40 image is enough for a stored photo.
		ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", picture.toFile());
		Photo photo = find(window, Photo.class);
		// invokeLater, because if the click opens a modal chooser, invokeAndWait would not return
		// until it closed.
		SwingUtilities.invokeLater(() -> {
			for (MouseListener l : photo.getMouseListeners()) {
				l.mouseClicked(new MouseEvent(photo, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			}
		});
		// Waits for the window that holds the chooser, then approves the file on the event thread.
		JFileChooser chooser = find(window(JFileChooser.class), JFileChooser.class);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(picture.toFile());
			chooser.approveSelection();
		});
		assertTrue(waitFor(() -> query("SELECT PHOTO FROM PATIENT WHERE ID = " + patientID) != null));
	}

	/**
	 * Patient One has the test environment's glucose meter and insulin pump; Patient Two's are
	 * taken away: opening Two after One shows none of One's and changes nothing stored of Two (a
	 * DATA_UPDATE goes before the weight request the screen waits for).
	 */
	@Test
	public void t04a_g4_theNextPatientsRecordShowsAndStoresOnlyItsOwnData() throws Exception {
		// Two's ID as text, bound through setObject by execute.
		String two = query("SELECT ID FROM `USER` WHERE SURNAME = 'Two' AND FORENAME = 'Patient'");
		execute("DELETE FROM GLUCOSEMETER WHERE PATIENTID = ?", two);
		execute("DELETE FROM INSULINPUMP WHERE PATIENTID = ?", two);
		openPatient("One");
		WeightHeightMedsDisplayPanel weight = find(window, WeightHeightMedsDisplayPanel.class);
		InsulinDiagnosisDisplayPanel insulin = find(window, InsulinDiagnosisDisplayPanel.class);
		// Both panels have a Manufacturer label, so each field is looked up within its own panel.
		JTextField meter = (JTextField) after(weight, "Manufacturer");
		JTextField pump = (JTextField) after(insulin, "Manufacturer");
		assertTrue(waitFor(() -> "Roche".equals(meter.getText()) && "Roche".equals(pump.getText())));

		openPatient("Two");
		// Two's stored weight in the field shows that Two's record has loaded.
		assertTrue(waitFor(() -> "74.1".equals(((JTextField) after(weight, "Weight")).getText())));
		// Both fields empty means none of One's devices were carried over.
		assertEquals("", meter.getText() + pump.getText());
		assertEquals(DiabetesType.TYPE_2, all(insulin, JComboBox.class).get(0).getSelectedItem());
		// Opening Two must leave its stored type unchanged.
		assertEquals("TYPE_2", query("SELECT DIABETESTYPE FROM PATIENT p JOIN `USER` u ON u.ID = p.ID WHERE u.SURNAME = 'Two'"));
		// Back to One, as the next test edits the open record.
		openPatient("One");
	}

	@Test
	public void t05_g4_insulinDiagnosisWeightAndMedications() throws Exception {
		InsulinDiagnosisDisplayPanel insulin = find(window, InsulinDiagnosisDisplayPanel.class);
		JComboBox type = all(insulin, JComboBox.class).get(0);
		SwingUtilities.invokeAndWait(() -> type.setSelectedItem(DiabetesType.TYPE_2));
		assertTrue(waitFor(() -> "TYPE_2".equals(query("SELECT DIABETESTYPE FROM PATIENT WHERE ID = " + patientID))));

		WeightHeightMedsDisplayPanel weight = find(window, WeightHeightMedsDisplayPanel.class);
		String before = readings("WeightReading");
		// the weight panel lays the reading's label, field and edit button out itself
		AbstractButton edit = (AbstractButton) after(weight, after(weight, "Weight"));
		JTextField value = (JTextField) after(weight, "Weight");
		// First click makes the field editable, the text is set, and the second click stores it,
		// all in one event-thread task.
		SwingUtilities.invokeAndWait(() -> {
			edit.doClick();
			value.setText("71.5");
			edit.doClick();
		});
		assertTrue(waitFor(() -> Integer.parseInt(readings("WeightReading")) == Integer.parseInt(before) + 1));

		click(button(weight, "Medications..."));
		MedicationsOptionPane meds = find(window(MedicationsOptionPane.class), MedicationsOptionPane.class);
		JList list = find(meds, JList.class);
		// The record starts with two medications.
		assertEquals(2, list.getModel().getSize());
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
		click(button(meds, "Remove selected medication"));
		// OK is pressed in the window holding the medications pane, not in the main window.
		click(button(window(MedicationsOptionPane.class), "OK"));
		// One medication row is left for the patient.
		assertTrue(waitFor(() -> "1".equals(query("SELECT COUNT(*) FROM PATIENT_MEDICATIONS WHERE ID_OID = " + patientID))));
	}

	@Test
	public void t06_g4_medicalDetailsAndDiabetesTakeReadings() throws Exception {
		click(button(window, "Medical details"));
		MedicalDetailsDisplayPanel medical = find(window, MedicalDetailsDisplayPanel.class);
		String before = readings("HbA1cReading");
		enter(reading(medical, "HbA1c"), "6.9");
		assertTrue(waitFor(() -> Integer.parseInt(readings("HbA1cReading")) == Integer.parseInt(before) + 1));
		assertTrue(labels(window).contains("Latest BGL"));
		// the insulin:BGL ratio is stored under its own name, not as a blood pressure
		enter(reading(window, "Insulin:BGL ratio"), "1:12");
		// LONGNAME of the InsulinBGLReading row must be "Insulin/BGL".
		assertTrue(waitFor(() -> "Insulin/BGL".equals(query("SELECT LONGNAME FROM READING WHERE PATIENTID = " + patientID
				+ " AND DISCRIMINATOR = 'org.galvilio.readings.InsulinBGLReading'"))));
	}

	@Test
	public void t07_g4_messagesToThePatientReachTheHomeUnit() throws Exception {
		// Logs the home unit in before the message is sent, so there is a session to receive it.
		patient();
		click(button(window, "Messages"));
		PatientMessagesDisplayPanel messages = find(window, PatientMessagesDisplayPanel.class);
		find(messages, JTextArea.class).setText("Please send your readings");
		click(button(messages, "Send message"));
		assertTrue(waitFor(() -> patientEvents.contains("message Please send your readings")));
		JTable table = find(messages, JTable.class);
		// The sent message appears in the panel's table, its text in column 2.
		assertTrue(waitFor(() -> table.getRowCount() == 1 && "Please send your readings".equals(table.getValueAt(0, 2))));
	}

	@Test
	public void t08_g4_clinicalNotesAreEnteredListedAndStored() throws Exception {
		click(button(window, "Clinical notes"));
		ClinicalNotesDisplayPanel notes = find(window, ClinicalNotesDisplayPanel.class);
		find(notes, JTextArea.class).setText("Basal dose unchanged");
		click(button(notes, "Enter note"));
		assertTrue(waitFor(() -> find(notes, JEditorPane.class).getText().contains("Basal dose unchanged")));
		assertTrue(waitFor(() -> "Basal dose unchanged".equals(query("SELECT NOTE FROM CLINICALNOTE WHERE PATIENTID = " + patientID))));

		// Ends on the patient list, where the next test expects to start.
		click(button(window, "Patient list"));
		assertTrue(waitFor(() -> labels(window).contains("Patients")));
	}

	@Test
	public void t09_g6_aNewMessageOnTheStatusBarOpensThatPatientsNotes() throws Exception {
		ArrayList<Recipient> to = new ArrayList<Recipient>();
		to.add(new Recipient(RecipientType.USER, gpID));
		// Sent from the patient's session to the GP by user ID.
		patient().getSession().sendMessage(new PatientMessage(to, System.currentTimeMillis(), patientID, "Patient One", "Feeling dizzy", false));
		JLabel status = find(find(window, StatusBar.class), JLabel.class);
		assertTrue(waitFor(() -> status.getText().contains("the latest from Patient One")));
		// invokeLater, so the click's handler runs on the event thread without blocking the test.
		SwingUtilities.invokeLater(() -> {
			for (MouseListener l : status.getMouseListeners()) {
				l.mouseClicked(new MouseEvent(status, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			}
		});
		find(window, ClinicalNotesDisplayPanel.class);
		// the record's header (the status bar names the patient without the id)
		assertTrue(waitFor(() -> labels(window).contains("Patient One  (")));
	}

	@Test
	public void t10_g7_theMenuChangesThePasswordLogsOffAndShowsAbout() throws Exception {
		changePassword("nope", "gp1new", "gp1new");
		// Each wrong attempt is answered with a message and must leave the stored password alone.
		answer("old password is incorrect", "OK");
		changePassword("gp1", "gp1new", "other");
		answer("do not match", "OK");
		// Stored value before the real change; only its change is checked, not its contents.
		String hash = query("SELECT PASSWORD FROM USERNAMEPASSWORD WHERE USERNAME = 'gp1'");
		changePassword("gp1", "gp1new", "gp1new");
		assertTrue(waitFor(() -> !hash.equals(query("SELECT PASSWORD FROM USERNAMEPASSWORD WHERE USERNAME = 'gp1'"))));

		click(menuItem("Log off"));
		assertTrue(waitFor(() -> button(window, "Log in").isEnabled()));
		logIn("gp1", "gp1new");
		assertTrue(waitFor(() -> labels(window).contains("Patients")));
		// the stored table configurations are there again, once each
		JComboBox configs = find(window, JComboBox.class);
		assertTrue(waitFor(() -> "By surname".equals(String.valueOf(configs.getItemAt(1)))));
		assertEquals(2, configs.getItemCount());
		assertEquals("Default configuration", String.valueOf(configs.getItemAt(0)));

		click(menuItem("About"));
		answer("Version 1.2", "OK");
	}

	@Test
	public void t11_g8_callsToAndFromThePatientAreAcceptedAndDeclined() throws Exception {
		openPatientOne();
		click(button(window, "Patient details"));
		// callNotified returns this, so the patient accepts the GP's next call.
		patientAnswers = true;
		click(button(window, "Video call"));
		assertTrue(waitFor(() -> patientEvents.contains("started")));
		// The progress frame shown while calling has closed.
		assertTrue(waitFor(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof ProgressFrame && w.isShowing())));
		patient().getSession().sendCallStop(patient().getCallHandler().getCall());
		// the GP's side stops too and says so
		assertTrue(waitFor(() -> patientEvents.contains("stopped")));
		// Waits for the GP's handler to clear before the next call, because a handler that still
		// counts a call declines without asking.
		assertTrue(waitFor(() -> !gpCalling()));

		patientAnswers = false;
		click(button(window, "Video call"));
		// With patientAnswers false the patient refuses, and the GP is told the call was declined.
		answer("was declined", "OK");

		// The same patient call is answered Yes and then No; each must reach the patient as
		// started or declined.
		for (String reply : new String[] { "Yes", "No" }) {
			patientEvents.clear();
			Call call = new Call(new Caller(patientID, "Patient One"), CallType.PRACTITIONER_CALL);
			call.addCallee(new Caller(gpID, "a Healthcare Professional"));
			patient().getSession().sendCall(call);
			answer("Incoming video call from Patient One", reply);
			assertTrue(waitFor(() -> patientEvents.contains(reply.equals("Yes") ? "started" : "declined")));
			patient().getSession().sendCallStop(call);
			assertTrue(waitFor(() -> !gpCalling()));
		}
	}

	/**
	 * Whether the GP's call handler still counts a call: while it does, it declines the next one
	 * without asking.
	 */
	private static boolean gpCalling() {
		return ((GPGui) window).getPatientRecordController().getGuiController().getClient().getCallHandler().isCalling();
	}

	@Test
	public void t12_g5_theChartScreenDrawsThePatientsChart() throws Exception {
		openPatientOne();
		click(button(window, "Chart"));
		find(window, MedicalChart.class);
		assertTrue(waitFor(() -> Integer.parseInt(query("SELECT COUNT(*) FROM CHARTVIEW WHERE USERID = " + gpID + " AND PATIENTID = " + patientID)) > 0));
	}

	private void openPatientOne() throws Exception {
		openPatient("One");
	}

	private void openPatient(String surname) throws Exception {
		// With no table showing, the record is open, so the list is opened first.
		if (all(window, JTable.class).isEmpty()) {
			click(button(window, "Patient list"));
		}
		JTable table = find(window, JTable.class);
		// Waits until the last row has its surname, so the table is fully loaded before rows are
		// matched.
		assertTrue(waitFor(() -> table.getRowCount() > 0 && table.getValueAt(table.getRowCount() - 1, 1) != null));
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				// Each matching row is selected in turn; with one patient of that surname, that
				// row ends up selected.
				if (surname.equals(table.getValueAt(row, 1))) {
					table.getSelectionModel().setSelectionInterval(row, row);
				}
			}
		});
		click(button(window, "View"));
		assertTrue(waitFor(() -> labels(window).contains("Patient " + surname + "  (")));
	}

	private static void logIn(String user, String password) throws Exception {
		// The first text field and the first password field on the login screen, set on the event
		// thread.
		SwingUtilities.invokeAndWait(() -> {
			all(window, JTextField.class).get(0).setText(user);
			all(window, JPasswordField.class).get(0).setText(password);
		});
		click(button(window, "Log in"));
	}

	private static void changePassword(String old, String next, String confirm) throws Exception {
		click(menuItem("Change password..."));
		// The dialog's three password fields are, in order, old, new and confirm.
		Window dialog = window(PasswordChangeOptionPane.class);
		List<JPasswordField> fields = all(dialog, JPasswordField.class);
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText(old);
			fields.get(1).setText(next);
			fields.get(2).setText(confirm);
		});
		click(button(dialog, "OK"));
	}

	/**
	 * Patient One's home unit, as far as messages and calls go: the client's own session, logged in
	 * as a home unit, whose call handler answers as patientAnswers says.
	 */
	private static GP patient() throws Exception {
		// Built and logged in once, then reused by every later test.
		if (patient == null) {
			GPGuiController controller = new GPGuiController();
			patient = new GP(controller);
			controller.setClient(patient);
			patient.setCallHandler(new CallHandler() {
				public boolean callNotified(Call call) {
					return patientAnswers;
				}

				public void callDeclined(Call call, String description) {
					patientEvents.add("declined");
				}

				public void callReceived(Call call) {
					patientEvents.add("started");
				}

				public void callStop(Call call) {
					// Marks the patient's handler as no longer in a call before recording the
					// stop.
					setCalling(false);
					patientEvents.add("stopped");
				}
			});
			patient.getCallHandler().setAcceptingCalls(true);
			GPSession session = new GPSession(patient) {
				{
					setClientType(ClientType.HOME);
				}

				@Override
				protected void handleMessage(Protocol command, Object[] args) {
					patientEvents.add("message " + ((PatientMessage) args[0]).getNote());
				}
			};
			patient.setSession(session);
			session.start();
			// The session must be open before authenticating as user "1" with password "1".
			assertTrue(waitFor(patient::isSessionOpen));
			assertTrue(patient.authenticate("1", "1".toCharArray()));
		}
		return patient;
	}

	/** Runs a statement on the test database, its values as parameters. */
	private static void execute(String sql, Object... values) throws Exception {
		try (Connection c = TestDatabase.connect(); PreparedStatement s = c.prepareStatement(sql)) {
			// Values bind from parameter 1 in order.
			for (int i = 0; i < values.length; i++) {
				s.setObject(i + 1, values[i]);
			}
			s.executeUpdate();
		}
	}

	/** How many readings of the class Patient One has. */
	private static String readings(String type) throws Exception {
		// Readings are told apart by the full class name stored in DISCRIMINATOR.
		return query("SELECT COUNT(*) FROM READING WHERE PATIENTID = " + patientID + " AND DISCRIMINATOR = 'org.galvilio.readings." + type + "'");
	}

	/** Waits for a showing component of the type and returns the first one found. */
	private static <T extends Component> T find(Component root, Class<T> type) throws Exception {
		// Waits until at least one exists, then searches again and returns the first in search
		// order.
		assertTrue("no " + type.getSimpleName() + " shown", waitFor(() -> !all(root, type).isEmpty()));
		return all(root, type).get(0);
	}

	/** Waits for a showing window holding a component of the type (or being one). */
	private static Window window(Class<? extends Component> type) throws Exception {
		// Waits until any window holds the type, then returns the first such window.
		assertTrue("no window with " + type.getSimpleName(), waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (!all(w, type).isEmpty()) {
					return true;
				}
			}
			return false;
		}));
		for (Window w : Window.getWindows()) {
			if (!all(w, type).isEmpty()) {
				return w;
			}
		}
		throw new AssertionError();
	}

	/** Waits for a showing button with the text. */
	private static AbstractButton button(Component root, String text) throws Exception {
		assertTrue("no button " + text, waitFor(() -> all(root, AbstractButton.class).stream().anyMatch(b -> text.equals(b.getText()))));
		return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	private static AbstractButton menuItem(String text) {
		JMenuBar bar = ((GPGui) window).getJMenuBar();
		// getMenu returns null for a menu-bar component that is not a JMenu, and getItem returns
		// null for a separator, hence both null checks.
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu menu = bar.getMenu(i);
			for (int j = 0; menu != null && j < menu.getItemCount(); j++) {
				if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) {
					return menu.getItem(j);
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Waits for a message or question holding the text and presses one of its buttons. */
	private static void answer(String text, String buttonText) throws Exception {
		// The button is pressed inside the wait condition, the first time a matching pane is seen,
		// so the pane is answered once.
		assertTrue("no message " + text, waitFor(() -> {
			for (Window w : Window.getWindows()) {
				for (JOptionPane pane : all(w, JOptionPane.class)) {
					if (String.valueOf(pane.getMessage()).contains(text)) {
						click(button(pane, buttonText));
						return true;
					}
				}
			}
			return false;
		}));
	}

	/** The component added after the first label with the text, as the forms lay them out. */
	private static Component after(Component root, String label) {
		// Matches the first label with exactly this text and fails if there is none.
		return after(root, all(root, JLabel.class).stream().filter(x -> label.equals(x.getText())).findFirst().get());
	}

	private static Component after(Component root, Component c) {
		// The next sibling in the parent's component order; a component that comes last has no
		// such sibling.
		List<Component> siblings = Arrays.asList(c.getParent().getComponents());
		return siblings.get(siblings.indexOf(c) + 1);
	}

	/** The reading row with the name. */
	private static PatientRecordReading reading(Component root, String name) throws Exception {
		assertTrue("no reading " + name, waitFor(() -> all(root, PatientRecordReading.class).stream().anyMatch(r -> name.equals(r.getLabel().getText()))));
		return all(root, PatientRecordReading.class).stream().filter(r -> name.equals(r.getLabel().getText())).findFirst().get();
	}

	private static String labels(Component root) {
		StringBuilder text = new StringBuilder();
		// Texts are joined with spaces, so contains can match any one label or text area.
		all(root, JLabel.class).forEach(l -> text.append(l.getText()).append(' '));
		all(root, JTextArea.class).forEach(l -> text.append(l.getText()).append(' '));
		return text.toString();
	}

	/** Sets a reading as the user's click on its edit button (if not editable), typing and click do. */
	private static void enter(PatientRecordReading row, String value) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The edit button toggles: one click makes the field editable, and the click after
			// typing stores the value.
			if (!row.getField().getField().isEditable()) {
				row.getField().getButton().doClick();
			}
			row.getField().getField().setText(value);
			row.getField().getButton().doClick();
		});
	}
}
