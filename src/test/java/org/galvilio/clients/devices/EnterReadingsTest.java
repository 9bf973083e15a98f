/*
 * Tests the home client's reading entry from end to end. Class setup resets the database, starts a
 * local server on a free port, joins a real controller, client and session to a proxy GUI, and
 * logs in. Each test builds a real Swing panel and presses its buttons through their labels. It
 * then waits for the expected GUI call to appear in the shared calls list, and polls the database
 * for row counts bound to patientID. After each test the device folder is deleted and the upload
 * timeout is put back.
 */
package org.galvilio.clients.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.galvilio.clients.Messages;
import org.galvilio.clients.SwingTestSupport;
import org.galvilio.clients.home.Home;
import org.galvilio.clients.home.HomeGui;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.clients.home.HomeSession;
import org.galvilio.clients.home.HomeSettings;
import org.galvilio.clients.home.displaypanels.EnterReadingsPanel;
import org.galvilio.clients.home.displaypanels.ManualReadingPanel;
import org.galvilio.clients.home.displaypanels.ScreenType;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.server.TestDatabase;
import org.galvilio.stub.server.CentralServer;
import org.galvilio.test.JDOCreateTestEnvironment;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job H8, the Home client's Enter readings screen, against the server stand-in on the test
 * environment, with patient "1" logged in: a manual reading stored; the SmartPix upload from a copy
 * of the device stand-in (stubs/smartpix) under /media, the device missing, cancel. The GUI behind
 * the controller only records the calls it gets. Skipped where /media cannot be written or already
 * holds a device.
 */
public class EnterReadingsTest {

	/**
	 * Folder each device copy is made in and deleted from; the class runs only when its parent can
	 * be written.
	 */
	private static final Path DEVICE = Paths.get("/media", "galvilio-test-upload");
	/**
	 * Each GUI call the proxy gets, as the method name followed by Arrays.toString of its
	 * arguments, such as "closeScreen[...]". It is synchronized because session and upload threads
	 * add to it while the test thread reads it.
	 */
	private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Every ActionListener the GUI is handed as a third argument, in the order received; the
	 * cancel test fires the first one as the user's cancel.
	 */
	private static final List<ActionListener> cancels = Collections.synchronizedList(new ArrayList<ActionListener>());
	private static CentralServer server;
	private static HomeGuiController controller;
	private static int patientID;
	/**
	 * Read each time a test instance is built, so unmountDevice can put back the value after a
	 * test lowers it to 1.
	 */
	private final int timeout = HomeSettings.SMART_PIX_TIMEOUT;

	@BeforeClass
	public static void logIn() throws Exception {
		// Skips the whole class unless /media can be written and no device is found already, so an
		// existing device is never overwritten or read.
		assumeTrue(Files.isWritable(DEVICE.getParent()) && new SmartPix().findSmartPixPath() == null);
		TestDatabase.reset();
		JDOCreateTestEnvironment.main(new String[] { TestDatabase.SETTINGS });
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// server can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File settings = File.createTempFile("upload", ".settings");
		settings.deleteOnExit();
		// The server reads plain connections on that port and the test JDO properties.
		Files.write(settings.toPath(), ("use-ssl=false\nconnect-via-hub=false\nserver-address=127.0.0.1\nserver-port=" + port
				+ "\njpox-properties-path=src/test/resources/test-jdo.properties").getBytes());
		server = CentralServer.start(settings.getPath());

		Messages.setupMessages("org.galvilio.clients.home.resources.HomeResources");
		// These static settings must name the same address, port and transport as the server's
		// before the controller and session are built.
		HomeSettings.SERVER_ADDRESS = "127.0.0.1";
		HomeSettings.SERVER_PORT = port;
		HomeSettings.USE_SSL = false;
		HomeSettings.CONNECT_VIA_HUB = false;
		HomeSettings.MULTIUSER = false;
		HomeSettings.INTERNAL_FRAMES = true;
		HomeSettings.HOME_UNIT_ID = 1;
		HomeSettings.HOME_UNIT_PASSWORD = "1";
		controller = new HomeGuiController();
		// The proxy records every call and never draws anything. Only the boolean return gets a
		// value, because returning null for a primitive return type would throw
		// NullPointerException.
		controller.setGUI((HomeGui) Proxy.newProxyInstance(HomeGui.class.getClassLoader(), new Class<?>[] { HomeGui.class },
				(proxy, method, args) -> {
					if (args != null && args.length > 2 && args[2] instanceof ActionListener) {
						cancels.add((ActionListener) args[2]);
					}
					calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				}));
		// Controller and client point at each other, and the session is set on the client before
		// it starts.
		Home client = new Home(controller);
		controller.setClient(client);
		HomeSession session = new HomeSession(client);
		client.setSession(session);
		session.start();
		// The only sign of a finished login is a recorded GUI call whose text holds "loggedIn".
		waitFor("loggedIn");
		// Every count query binds this as its first parameter.
		patientID = client.getUser().getId();
	}

	@AfterClass
	public static void logOff() throws Exception {
		// server is still null when setup stopped before starting it, as on the skip, and there is
		// then no session to disconnect.
		if (server != null) {
			controller.getClient().getSession().disconnect();
			server.close();
		}
	}

	@Before
	public void clear() {
		// Without this, waitFor could match a call left over from an earlier test or from the
		// login.
		calls.clear();
	}

	@After
	public void unmountDevice() throws Exception {
		HomeSettings.SMART_PIX_TIMEOUT = timeout;
		if (Files.exists(DEVICE)) {
			try (Stream<Path> files = Files.walk(DEVICE)) {
				// Files.walk lists each folder before its contents; reverse order puts longer
				// child paths first, so every folder is already empty when it is deleted. For
				// example, report/xml/X.XML goes before report/xml, which goes before the device
				// folder.
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
	}

	/** Copies the device stand-in under /media, its report folder holding only the named exports. */
	private static void mountDevice(String... exports) throws Exception {
		// Relative to the working directory, as the other stub paths are.
		Path stub = Paths.get("stubs/smartpix");
		try (Stream<Path> files = Files.walk(stub)) {
			// The walk yields the stub root first; it relativizes to "", which resolves to DEVICE
			// itself, so the device folder is created before anything inside it.
			for (Path file : (Iterable<Path>) files::iterator) {
				String name = stub.relativize(file).toString();
				// Everything outside report/xml/ is copied, including the report/xml folder
				// itself. Files inside it are copied only when named, so mountDevice() with no
				// names leaves that folder empty.
				if (!name.startsWith("report/xml/") || Arrays.asList(exports).contains(file.getFileName().toString())) {
					Files.copy(file, DEVICE.resolve(name));
				}
			}
		}
	}

	/** Waits for a call to the GUI holding the text and returns it. */
	private static String waitFor(String text) throws Exception {
		// 600 polls 100 ms apart allow about 60 s.
		for (int i = 0; i < 600; i++) {
			// A synchronized list still has to be locked by hand while it is iterated.
			synchronized (calls) {
				for (String call : calls) {
					if (call.contains(text)) {
						return call;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no call with " + text + " in " + calls);
	}

	/** Presses the button a screen shows above the label, as the user does. */
	private static void press(Container screen, String label) throws Exception {
		// Depth-first search for a label with exactly this text; its labelFor component must be a
		// JButton. Buttons are not searched into.
		for (Component c : screen.getComponents()) {
			if (c instanceof JLabel && label.equals(((JLabel) c).getText())) {
				// invokeAndWait runs the click and its listeners on the event thread before press
				// returns.
				SwingUtilities.invokeAndWait(((JButton) ((JLabel) c).getLabelFor())::doClick);
				return;
			} else if (c instanceof Container && !(c instanceof JButton)) {
				press((Container) c, label);
			}
		}
	}

	/**
	 * Looks only at the screen's direct children and returns null when none is a text field.
	 */
	private static JTextField field(Container screen) {
		for (Component c : screen.getComponents()) {
			if (c instanceof JTextField) {
				return (JTextField) c;
			}
		}
		return null;
	}

	/**
	 * The number of rows the query finds for the patient; with an expected number, it waits up to
	 * 10 s for it.
	 */
	private static int count(int expected, String sql, Object... values) throws Exception {
		int found = -1;
		// The first pass always runs. Later passes run only while expected is 0 or more and not
		// yet matched, up to 50 passes 200 ms apart (about 9.8 s). With expected -1, count reads
		// once.
		for (int i = 0; i < 50 && (i == 0 || expected >= 0 && found != expected); i++) {
			Thread.sleep(i == 0 ? 0 : 200);
			try (Connection c = TestDatabase.connect(); PreparedStatement s = c.prepareStatement(sql)) {
				s.setInt(1, patientID);
				for (int v = 0; v < values.length; v++) {
					// Further values bind from parameter 2 on, because parameter 1 is the patient.
					s.setObject(v + 2, values[v]);
				}
				try (ResultSet rs = s.executeQuery()) {
					// COUNT(*) always returns exactly one row.
					rs.next();
					found = rs.getInt(1);
				}
			}
		}
		return found;
	}

	@Test
	public void aManualReadingIsStoredAndAnInvalidOneRefused() throws Exception {
		String sql = "SELECT COUNT(*) FROM READING WHERE PATIENTID = ? AND ENTRYMETHOD = 'MANUAL' AND DISCRIMINATOR = ?";
		String bg = BloodGlucoseReading.class.getName();
		int before = count(-1, sql, bg);
		ManualReadingPanel screen = new ManualReadingPanel(controller, BloodGlucoseReading.class);
		// Non-numeric text should bring the invalid-reading message rather than a store.
		field(screen).setText("abc");
		press(screen, "Store");
		waitFor("invalid-reading-title");
		field(screen).setText("7.9");
		press(screen, "Store");
		waitFor("reading-stored-title");
		// The manual screen must also be closed, matched on the exact recorded text.
		assertTrue(calls.toString(), calls.contains("closeScreen[" + ScreenType.SCREEN_MANUAL_READING + "]"));
		assertEquals(before + 1, count(before + 1, sql, bg));
	}

	@Test(timeout = 120000)
	public void uploadRegistersTheDevicesAndSendsOnlyNewerReadings() throws Exception {
		String meters = "SELECT COUNT(*) FROM GLUCOSEMETER WHERE PATIENTID = ? AND SERIALNUMBER = 'GM4021177'";
		String meterReadings = "SELECT COUNT(*) FROM READING r JOIN GLUCOSEMETER m ON r.GLUCOSEMETERID = m.ID WHERE r.PATIENTID = ?";
		EnterReadingsPanel screen = new EnterReadingsPanel(controller);
		mountDevice("G4021177.XML");
		press(screen, "Upload");
		assertTrue(waitFor("upload-successful-title").contains("Your readings have been uploaded."));
		assertEquals(1, count(1, meters));
		assertEquals(12, count(12, meterReadings));

		calls.clear();
		press(screen, "Upload");
		waitFor("upload-successful-title");
		// The pause lets any late insert land before the single reads that follow, so a repeated
		// upload that added rows would show here.
		Thread.sleep(1000);
		assertEquals(1, count(-1, meters));
		assertEquals(12, count(-1, meterReadings));

		calls.clear();
		// The meter export is swapped for the pump export, so this upload registers the pump
		// alone.
		Files.delete(DEVICE.resolve("report/xml/G4021177.XML"));
		Files.copy(Paths.get("stubs/smartpix/report/xml/I3180422.XML"), DEVICE.resolve("report/xml/I3180422.XML"));
		press(screen, "Upload");
		waitFor("upload-successful-title");
		assertEquals(1, count(1, "SELECT COUNT(*) FROM INSULINPUMP WHERE PATIENTID = ? AND SERIALNUMBER = 'IP3180422'"));
		assertEquals(10, count(10, "SELECT COUNT(*) FROM READING r JOIN INSULINPUMP p ON r.INSULINPUMPID = p.ID WHERE r.PATIENTID = ?"));
		// Basal readings are counted through their own table, joined to the pump.
		assertEquals(14, count(14, "SELECT COUNT(*) FROM READING r JOIN INSULINBASALREADING b ON b.ID = r.ID"
				+ " JOIN INSULINPUMP p ON b.INSULINPUMPID = p.ID WHERE r.PATIENTID = ?"));

		// the same pump report again: a request answered after the readings sent before it
		// finds them all stored, and nothing new
		String readings = "SELECT COUNT(*) FROM READING WHERE PATIENTID = ?";
		controller.getTimeOfLastInsulinReading(-1);
		int stored = count(-1, readings);
		calls.clear();
		press(screen, "Upload");
		waitFor("upload-successful-title");
		controller.getTimeOfLastInsulinReading(-1);
		assertEquals(stored, count(-1, readings));
	}

	@Test
	public void aMissingDeviceIsReported() throws Exception {
		press(new EnterReadingsPanel(controller), "Upload");
		assertTrue(waitFor("smartpix-not-found-title").contains("The SmartPix reader was not found."));
	}

	/**
	 * With no report on the device the read would time out with a message after the first poll
	 * (5 s): cancelled while it waits for the report, the upload ends without one.
	 */
	@Test
	public void cancelEndsTheUploadWithoutAMessage() throws Exception {
		HomeSettings.SMART_PIX_TIMEOUT = 1;
		mountDevice();
		cancels.clear();
		press(new EnterReadingsPanel(controller), "Upload");
		Thread[] upload = new Thread[1];
		// Polls until the thread named "SmartPix upload" has waitForXML on its stack, which means
		// it is waiting for the report; the thread is kept in the array for the join.
		assertTrue(SwingTestSupport.waitFor(() -> Thread.getAllStackTraces().entrySet().stream()
				.filter(t -> t.getKey().getName().equals("SmartPix upload"))
				.filter(t -> Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("waitForXML")))
				.peek(t -> upload[0] = t.getKey()).count() > 0));
		// The first listener collected since cancels was cleared acts as the user's cancel.
		cancels.get(0).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel"));
		upload[0].join(60000);
		assertFalse(upload[0].isAlive());
		// Exactly one showMessageScreen call since the test began; a timeout message after the
		// cancel would make it two.
		assertEquals(calls.toString(), 1, calls.stream().filter(call -> call.startsWith("showMessageScreen")).count());
	}
}
