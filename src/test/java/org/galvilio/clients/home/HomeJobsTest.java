package org.galvilio.clients.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.galvilio.clients.SwingTestSupport.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.galvilio.clients.ClientSettings;
import org.galvilio.clients.chart.MedicalChart;
import org.galvilio.clients.diary.Diary;
import org.galvilio.clients.gp.GP;
import org.galvilio.clients.gp.GPGuiController;
import org.galvilio.clients.gp.GPSession;
import org.galvilio.clients.gui.PatientRecordReading;
import org.galvilio.clients.home.displaypanels.ChangePasswordPanel;
import org.galvilio.clients.home.displaypanels.ConfirmationMessagePanel;
import org.galvilio.clients.home.displaypanels.DataPanel;
import org.galvilio.clients.home.displaypanels.InformationMessagePanel;
import org.galvilio.clients.home.displaypanels.LoginPanel;
import org.galvilio.clients.home.displaypanels.MainMenuPanel;
import org.galvilio.clients.home.displaypanels.MessagePanel;
import org.galvilio.clients.home.displaypanels.MessagesPanel;
import org.galvilio.clients.home.displaypanels.PatientMessagePanel;
import org.galvilio.clients.home.displaypanels.ProgressMessagePanel;
import org.galvilio.clients.home.displaypanels.RetryConnectionMessagePanel;
import org.galvilio.clients.home.displaypanels.StartingPanel;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.server.RecordsManager;
import org.galvilio.server.TestDatabase;
import org.galvilio.shared.Call;
import org.galvilio.shared.CallType;
import org.galvilio.shared.Caller;
import org.galvilio.shared.PatientMessage;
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
 * The Home client's jobs, done as a user does them: HomeMain started with the shipped settings
 * files (only the port changed) against the server stand-in on the test environment, its screens
 * driven through their buttons and fields, the results read from the screens and the database.
 * The jobs run in order on one unit; the ones that change the settings every unit shares (a
 * multi-user unit, a unit that connects through the hub) and exit come last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeJobsTest {

	private static final int PORT = 37960;
	private static Path serverSettings;
	private static CentralServer server;
	private static File installed;
	private static JFrame unit;
	private static int patientID;
	private static GP gp;

	@BeforeClass
	public static void startServerAndUnit() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TestDatabase.reset();
		JDOCreateTestEnvironment.main(new String[] { TestDatabase.SETTINGS });
		patientID = Integer.parseInt(query("SELECT u.ID FROM `USER` u JOIN USERNAMEPASSWORD p"
				+ " ON u.USERNAMEPASSWORD_ID_OID = p.ID WHERE p.USERNAME = '1'"));

		// the installer a newer version brings: it leaves a file behind when it runs
		installed = File.createTempFile("installed", ".txt");
		installed.delete();
		Path installer = Files.createTempFile("setup", ".sh");
		Files.write(installer, ("#!/bin/sh\ntouch " + installed + "\n").getBytes());
		serverSettings = Files.createTempFile("server", ".settings");
		Files.write(serverSettings, (new String(Files.readAllBytes(new File(TestDatabase.SETTINGS).toPath()))
				+ "\nserver-port=" + PORT + "\nhub-port=" + (PORT + 1) + "\nconnect-via-hub=true\nhome-download-url="
				+ installer.toUri() + "\n").getBytes());
		server = CentralServer.start(serverSettings.toString());
		// the unit keeps the days of a zone away from UTC (Tokyo: UTC+9, no summer time)
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		unit = start("settings/home.settings");
	}

	/**
	 * The units' windows are only hidden: closing one ends the program. The settings all clients
	 * share go back to connecting directly.
	 */
	@AfterClass
	public static void stopServer() throws Exception {
		ClientSettings.CONNECT_VIA_HUB = false;
		if (server != null) {
			server.close();
		}
		for (Frame frame : Frame.getFrames()) {
			frame.setVisible(false);
		}
	}

	/**
	 * Starts HomeMain with a copy of a shipped settings file that points at the test server (and
	 * logs nothing), and returns its window.
	 */
	private static JFrame start(String settings, String... more) throws Exception {
		String text = new String(Files.readAllBytes(new File(settings).toPath()))
				.replace("server-port=37920", "server-port=" + PORT).replace("log-settings-path", System.getProperty("keeplog", "#"));
		Path copy = Files.createTempFile("home", ".settings");
		Files.write(copy, (text + String.join("\n", more) + "\n").getBytes());
		List<Frame> before = Arrays.asList(Frame.getFrames());
		HomeMain.main(new String[] { copy.toString() });
		for (Frame frame : Frame.getFrames()) {
			if (!before.contains(frame)) {
				return (JFrame) frame;
			}
		}
		throw new AssertionError("HomeMain showed no window");
	}

	/** Waits for a showing component of the type and returns the last one found. */
	private static <T extends Component> T find(Component root, Class<T> type) throws Exception {
		assertTrue("no " + type.getSimpleName() + " shown", waitFor(() -> !all(root, type).isEmpty()));
		List<T> found = all(root, type);
		return found.get(found.size() - 1);
	}

	/** Waits for a showing component of a name. */
	private static Component named(Component root, String name) throws Exception {
		assertTrue("no " + name, waitFor(() -> all(root, Component.class).stream().anyMatch(c -> name.equals(c.getName()))));
		return all(root, Component.class).stream().filter(c -> name.equals(c.getName())).findFirst().get();
	}

	/** Waits until a text is as expected, and then compares them. */
	private static void waitEquals(String expected, Callable<String> actual) throws Exception {
		waitFor(() -> expected.equals(actual.call()));
		assertEquals(expected, actual.call());
	}

	/** Waits for an enabled button of a text or tooltip. */
	private static AbstractButton button(Component root, String text) throws Exception {
		assertTrue("no button " + text, waitFor(() -> all(root, AbstractButton.class).stream()
				.anyMatch(b -> b.isEnabled() && (text.equals(b.getText()) || text.equals(b.getToolTipText())))));
		return all(root, AbstractButton.class).stream()
				.filter(b -> b.isEnabled() && (text.equals(b.getText()) || text.equals(b.getToolTipText()))).findFirst().get();
	}

	/** A coloured button by the label under it. */
	private static AbstractButton colour(Component root, String label) throws Exception {
		assertTrue("no button " + label, waitFor(() -> all(root, JLabel.class).stream().anyMatch(l -> label.equals(l.getText()))));
		JLabel l = all(root, JLabel.class).stream().filter(x -> label.equals(x.getText())).findFirst().get();
		return all(l.getParent(), AbstractButton.class).get(0);
	}

	/** The texts of the labels under a component. */
	private static String labels(Component root) {
		StringBuilder text = new StringBuilder();
		all(root, JLabel.class).forEach(l -> text.append(l.getText()).append(' '));
		return text.toString();
	}

	/** Waits for an information message holding a text. */
	private static InformationMessagePanel message(Component root, String text) throws Exception {
		assertTrue("no message " + text, waitFor(() -> all(root, InformationMessagePanel.class).stream()
				.anyMatch(m -> labels(m).contains(text))));
		return all(root, InformationMessagePanel.class).stream().filter(m -> labels(m).contains(text)).findFirst().get();
	}

	/** The field after a label, as the forms lay them out. */
	private static JTextField fieldAfter(Component root, String label) throws Exception {
		JLabel l = all(root, JLabel.class).stream().filter(x -> label.equals(x.getText())).findFirst().get();
		List<Component> siblings = Arrays.asList(l.getParent().getComponents());
		return (JTextField) siblings.get(siblings.indexOf(l) + 1);
	}

	/** Sets a reading field in a diary row, as the user's click, typing and Enter do. */
	private static void enter(PatientRecordReading row, String value) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if (!row.getField().getField().isEditable()) {
				row.getField().getButton().doClick();
			}
			row.getField().getField().setText(value);
			row.getField().getButton().doClick();
		});
	}

	/** The values of the blood glucose readings of patient 1 in the database. */
	@SuppressWarnings("unchecked")
	private static List<Double> glucose() throws Exception {
		RecordsManager manager = new RecordsManager();
		int lockID = manager.acquireLock("test");
		List<Double> values = new ArrayList<Double>();
		for (BloodGlucoseReading r : (ArrayList<BloodGlucoseReading>) manager.retrieveAll(lockID, BloodGlucoseReading.class,
				"patientID == p", null, null, -1, -1, "int p", patientID)) {
			values.add(r.getValue().doubleValue());
		}
		manager.releaseLock(lockID);
		return values;
	}

	/** Practitioner One at his desk, without the GP client's screens. */
	private static GP gp() throws Exception {
		if (gp == null) {
			GPGuiController controller = new GPGuiController();
			gp = new GP(controller);
			controller.setClient(gp);
			GPSession session = new GPSession(gp);
			gp.setSession(session);
			session.start();
			assertTrue(waitFor(gp::isSessionOpen));
			assertTrue(gp.authenticate("gp1", "gp1".toCharArray()));
		}
		return gp;
	}

	private static Call gpCall() throws Exception {
		Call call = new Call(new Caller(gp().getUser().getId(), gp().getUser().getName()), CallType.PRACTITIONER_CALL);
		call.addCallee(new Caller(patientID, "Patient One"));
		return call;
	}

	@Test
	public void h01_theUnitLogsInByItselfAndShowsTheDiary() throws Exception {
		find(unit, Diary.class);
		assertTrue(find(unit, HomeToolBar.class).isEnabled());
		button(unit, "My details"); // waits for it enabled, as the tool bar is once logged in
	}

	@Test
	public void h04_theDiaryGoesBackADayTakesAndChangesReadingsAndNotes() throws Exception {
		Diary diary = find(unit, Diary.class);
		long today = diary.getDate();
		click(button(unit, "< Previous day"));
		assertTrue(waitFor(() -> diary.getDate() < today));
		assertEquals(today - 24 * 3600000L, diary.getDate());

		// a blood glucose reading at 1 o'clock, then changed
		Component hour1 = named(diary, "BGLReadView1");
		List<PatientRecordReading> rows = all(hour1, PatientRecordReading.class);
		enter(rows.get(rows.size() - 1), "21.3");
		assertTrue(waitFor(() -> glucose().contains(21.3)));
		assertTrue(waitFor(() -> all(hour1, PatientRecordReading.class).stream().anyMatch(r -> "21.3".equals(r.getValue()))));
		enter(all(hour1, PatientRecordReading.class).stream().filter(r -> "21.3".equals(r.getValue())).findFirst().get(), "22.7");
		assertTrue(waitFor(() -> glucose().contains(22.7) && !glucose().contains(21.3)));

		// a note at 1 o'clock, changed, then deleted
		click(button(named(diary, "notesViewer1"), "Add a note"));
		find(unit, JTextArea.class).setText("Felt dizzy");
		click(button(unit, "Save"));
		assertTrue(waitFor(() -> "Felt dizzy".equals(query("SELECT MESSAGE FROM CHARTANNOTATION WHERE USERID = " + patientID
				+ " AND DELETED = 0 AND MESSAGE LIKE 'Felt%'"))));
		assertTrue(waitFor(() -> all(named(diary, "notesViewer1"), JTextPane.class).stream()
				.anyMatch(t -> t.getText().endsWith("Felt dizzy"))));
		click(button(named(diary, "notesViewer1"), "Edit this note"));
		waitEquals("Felt dizzy", () -> all(unit, JTextArea.class).get(0).getText());
		find(unit, JTextArea.class).setText("Felt dizzy and tired");
		click(button(unit, "Save"));
		assertTrue(waitFor(() -> "Felt dizzy and tired".equals(query("SELECT MESSAGE FROM CHARTANNOTATION WHERE USERID = "
				+ patientID + " AND DELETED = 0 AND MESSAGE LIKE 'Felt%'"))));
		assertTrue(waitFor(() -> all(named(diary, "notesViewer1"), JTextPane.class).stream()
				.anyMatch(t -> t.getText().endsWith("Felt dizzy and tired"))));
		click(button(named(diary, "notesViewer1"), "Edit this note"));
		click(button(unit, "Delete Note"));
		// the question "delete this note?"
		assertTrue(waitFor(() -> {
			for (Window w : Window.getWindows()) {
				for (AbstractButton b : all(w, AbstractButton.class)) {
					if ("Yes".equals(b.getText())) {
						click(b);
						return true;
					}
				}
			}
			return false;
		}));
		assertTrue(waitFor(() -> query("SELECT MESSAGE FROM CHARTANNOTATION WHERE USERID = " + patientID
				+ " AND DELETED = 0 AND MESSAGE LIKE 'Felt%'") == null));

		// where the clocks change, the 25-hour day (London, 25 October) and the day after the
		// 23-hour one (30 March) are left by one day as well
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		try {
			long[] days = new long[4];
			int[][] dates = { { Calendar.OCTOBER, 25 }, { Calendar.OCTOBER, 26 }, { Calendar.MARCH, 30 }, { Calendar.MARCH, 29 } };
			for (int i = 0; i < 4; i++) {
				Calendar c = Calendar.getInstance();
				c.clear();
				c.set(2026, dates[i][0], dates[i][1]);
				days[i] = c.getTimeInMillis();
			}
			SwingUtilities.invokeAndWait(() -> {
				diary.setDate(days[0]);
				diary.nextDay();
			});
			assertEquals(days[1], diary.getDate());
			SwingUtilities.invokeAndWait(() -> {
				diary.setDate(days[2]);
				diary.prevDay();
			});
			assertEquals(days[3], diary.getDate());
		} finally {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			SwingUtilities.invokeAndWait(() -> diary.setDate(today));
		}
	}

	@Test
	public void h05_theChartsShowThePatientsReadings() throws Exception {
		click(button(unit, "Charts"));
		MedicalChart chart = find(unit, MedicalChart.class);
		assertEquals(patientID, chart.getPatientId());
		// the chart's table (behind it) holds the readings drawn
		assertTrue(waitFor(() -> all(chart, JTable.class, false).get(0).getRowCount() > 0));
	}

	@Test
	public void h06_aMessageFromTheGPPopsUpIsAcknowledgedAndListed() throws Exception {
		ArrayList<Recipient> to = new ArrayList<Recipient>(Arrays.asList(new Recipient(RecipientType.USER, patientID)));
		gp().getSession().sendMessage(new PatientMessage(to, System.currentTimeMillis(), gp().getUser().getId(),
				gp().getUser().getName(), "Please check your BGL before dinner.", true));
		PatientMessagePanel popup = find(unit, PatientMessagePanel.class);
		assertTrue(labels(popup).contains("Please check your BGL before dinner."));
		click(find(popup, AbstractButton.class));
		assertTrue(waitFor(() -> "1".equals(query("SELECT COUNT(*) FROM PATIENTMESSAGE WHERE NOTE LIKE 'Please check%' AND `READ` = 1"))));
		click(button(unit, "Messages"));
		JTable messages = find(find(unit, MessagesPanel.class), JTable.class);
		assertTrue(waitFor(() -> messages.getRowCount() == 1
				&& "Please check your BGL before dinner.".equals(messages.getValueAt(0, 2))));
	}

	@Test
	public void h07_myDetailsShowEachTabAndKeepAnEditAfterAReload() throws Exception {
		click(button(unit, "My details"));
		DataPanel details = find(unit, DataPanel.class);
		JTabbedPane tabs = find(details, JTabbedPane.class);
		for (int i = tabs.getTabCount() - 1; i >= 0; i--) {
			int tab = i;
			SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tab));
			assertTrue(tabs.getComponentAt(i).isShowing());
		}
		waitEquals("One", () -> fieldAfter(details, "Surname").getText());
		typeAndEnter(fieldAfter(details, "Telephone"), "01202 555123");
		waitEquals("01202 555123", () -> query("SELECT TELEPHONE1 FROM `USER` WHERE ID = " + patientID));

		click(button(details, "OK"));
		assertTrue(waitFor(() -> all(unit, DataPanel.class).isEmpty()));
		click(button(unit, "My details"));
		waitEquals("01202 555123", () -> fieldAfter(all(unit, DataPanel.class).get(0), "Telephone").getText());
	}

	@Test
	public void h09_changingThePasswordRefusesAWrongOldOneOrUnequalNewOnes() throws Exception {
		String hash = query("SELECT PASSWORD FROM USERNAMEPASSWORD WHERE USERNAME = '1'");
		for (String[] entry : new String[][] { { "wrong", "new1", "new1", "The old password is not correct" },
				{ "1", "new1", "new2", "The new passwords do not match" } }) {
			click(button(unit, "Change password"));
			List<JPasswordField> fields = all(find(unit, ChangePasswordPanel.class), JPasswordField.class);
			for (int i = 0; i < 3; i++) {
				fields.get(i).setText(entry[i]);
			}
			click(colour(find(unit, ChangePasswordPanel.class), "Change"));
			click(find(message(unit, entry[3]), AbstractButton.class));
			assertTrue(waitFor(() -> all(unit, InformationMessagePanel.class).isEmpty()));
		}
		assertEquals(hash, query("SELECT PASSWORD FROM USERNAMEPASSWORD WHERE USERNAME = '1'"));
	}

	/**
	 * The unit calls its GP, who takes no calls and declines, and cancels: no message is left and
	 * the glass pane no longer takes the clicks. Then the GP calls: accepted and ended by the GP,
	 * then declined.
	 */
	@Test
	public void h10_callsToAndFromTheGP() throws Exception {
		gp();
		click(button(unit, "Call my practitioner"));
		ProgressMessagePanel calling = find(unit, ProgressMessagePanel.class);
		click(find(message(unit, "Call declined"), AbstractButton.class));
		click(colour(calling, "Cancel"));
		assertTrue(waitFor(() -> all(unit, MessagePanel.class).isEmpty() && !unit.getGlassPane().isVisible()));

		Call call = gpCall();
		gp().sendCall(call);
		ConfirmationMessagePanel incoming = find(unit, ConfirmationMessagePanel.class);
		click(colour(incoming, "Yes"));
		assertTrue(waitFor(() -> gp().getCallHandler().getCall() != null));
		gp().sendCallStop(call);
		click(find(message(unit, "The call was ended"), AbstractButton.class));
		assertTrue(waitFor(() -> all(unit, InformationMessagePanel.class).isEmpty()));
		// the unit leaves the call after the message; while in it, it declines the next without asking
		Field controller = HomeFramesGui.class.getDeclaredField("guiController");
		controller.setAccessible(true);
		assertTrue(waitFor(() -> !((HomeGuiController) controller.get(unit)).getClient().getCallHandler().isCalling()));

		gp().sendCall(gpCall());
		click(colour(find(unit, ConfirmationMessagePanel.class), "No"));
		assertTrue(waitFor(() -> all(unit, ConfirmationMessagePanel.class).isEmpty()));
	}

	/**
	 * With one connection attempt: the lost connection shows the reconnecting screen, the failed
	 * reconnection the retry message, and a retry once the server is back logs in again.
	 */
	@Test
	public void h13_aLostConnectionIsRetriedUntilTheUnitIsBack() throws Exception {
		ClientSettings.CONNECT_RETRIES = 1;
		server.close();
		assertEquals("Reconnecting", find(unit, StartingPanel.class).getTitle());
		RetryConnectionMessagePanel failed = find(unit, RetryConnectionMessagePanel.class);
		server = CentralServer.start(serverSettings.toString());
		click(find(failed, AbstractButton.class));
		assertTrue(waitFor(() -> all(unit, StartingPanel.class).isEmpty() && !all(unit, Diary.class).isEmpty()
				&& all(unit, RetryConnectionMessagePanel.class).isEmpty()));
		ClientSettings.CONNECT_RETRIES = 5;
	}

	@Test
	public void h14_aMultiUserUnitRefusesAWrongPasswordSendsAReminderAndLogsIn() throws Exception {
		JFrame multi = start("settings/home-multiuser.settings");
		for (String[] entry : new String[][] { { "wrong", "Log in", "is not correct" },
				{ "", "Forgotten password", "A request for a new password has been sent" }, { "2", "Log in", null } }) {
			assertTrue(waitFor(() -> all(all(multi, LoginPanel.class).get(0), AbstractButton.class).stream()
					.anyMatch(b -> entry[1].equals(b.getText()) && b.isEnabled())));
			LoginPanel login = find(multi, LoginPanel.class);
			all(login, JTextField.class).get(0).setText("2");
			find(login, JPasswordField.class).setText(entry[0]);
			click(button(login, entry[1]));
			if (entry[2] != null) {
				click(find(message(multi, entry[2]), AbstractButton.class));
			}
		}
		find(multi, MainMenuPanel.class);
		assertTrue(labels(find(multi, MainMenuPanel.class)).contains("Log out"));
	}

	@Test
	public void h14_aSingleUserUnitLogsInWithThePasswordOfItsSettings() throws Exception {
		JFrame refused = start("settings/home.settings", "home-unit-password=2");
		message(refused, "The user name or password is not correct");
	}

	/**
	 * Through the hub, which reports a newer version: confirmed, downloaded, run. The unit would
	 * then exit, so the last message is left unanswered.
	 */
	@Test
	public void h15_aNewerVersionIsDownloadedAndRun() throws Exception {
		JFrame updating = start("settings/home.settings", "connect-via-hub=true", "server-port=" + (PORT + 1));
		click(find(message(updating, "A new version"), AbstractButton.class));
		click(find(message(updating, "New version downloaded"), AbstractButton.class));
		assertTrue(waitFor(installed::exists));
		message(updating, "New version installed");
	}

	/**
	 * The exit button ends the program with 0 (caught here, where the security manager may be
	 * set).
	 */
	@Test
	public void h16_exitEndsTheProgram() throws Exception {
		List<Integer> exits = new CopyOnWriteArrayList<Integer>();
		try {
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission permission) {
				}

				@Override
				public void checkExit(int status) {
					exits.add(status);
					throw new SecurityException("exit " + status);
				}
			});
		} catch (UnsupportedOperationException e) {
			Assume.assumeNoException(e);
		}
		try {
			click(button(unit, "Exit"));
			assertTrue(waitFor(() -> !exits.isEmpty()));
			assertEquals(Arrays.asList(0), exits);
		} finally {
			System.setSecurityManager(null);
		}
	}
}
