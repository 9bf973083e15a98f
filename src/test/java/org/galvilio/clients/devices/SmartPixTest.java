/*
 * Mounts a copy of the stub device as a folder under /media before each test and deletes it
 * afterwards; SmartPix then finds it there. One test runs the trigger sequence and waits for a
 * report. The other empties the report folder and sets the timeout to 1, so waitForXML gives null
 * and timedOut is true. The shared static timeout is restored after each test.
 */
package org.galvilio.clients.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.galvilio.clients.home.HomeSettings;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The SmartPix device found as a folder under /media (a copy of the stand-in stubs/smartpix):
 * the trigger sequence and the wait for its XML report, and timing out. Skipped where
 * /media cannot be written or already holds a device.
 */
public class SmartPixTest {

	private final Path device = Paths.get("/media", "galvilio-test-smartpix");
	private final int timeout = HomeSettings.SMART_PIX_TIMEOUT;

	@Before
	public void mountDevice() throws Exception {
		// Skipped unless /media is writable and no device is found yet. A device already present
		// would be found instead of this copy.
		assumeTrue(Files.isWritable(device.getParent()) && new SmartPix().findSmartPixPath() == null);
		Path stub = Paths.get("stubs/smartpix");
		try (Stream<Path> files = Files.walk(stub)) {
			// Files.walk lists parents before children, and the root relativizes to an empty path.
			// The device folder is therefore created first (copying a directory makes an empty
			// one), before anything is copied into it.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, device.resolve(stub.relativize(file).toString()));
			}
		}
	}

	@After
	public void unmountDevice() throws Exception {
		HomeSettings.SMART_PIX_TIMEOUT = timeout;
		if (Files.exists(device)) {
			try (Stream<Path> files = Files.walk(device)) {
				// Reverse order deletes children before their folders, since a folder that isn't
				// empty can't be deleted.
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
	}

	/**
	 * The timeout keeps a report that never comes from hanging the build.
	 */
	@Test(timeout = 60000)
	public void findsTheDeviceRunsTheTriggersAndReportsTheXml() {
		SmartPix smartPix = new SmartPix();
		assertEquals(device.toString(), smartPix.findSmartPixPath());
		smartPix.sendAutoscanSequence();
		File xml = smartPix.waitForXML();
		// The report is found in the device's report/xml folder.
		assertEquals(device.resolve("report/xml").toFile(), xml.getParentFile());
		// The stub holds a glucose-meter report and a pump report, whose names start with G and I.
		assertTrue(xml.getName().matches("[GI].*\\.XML"));
		assertFalse(smartPix.timedOut());
	}

	@Test(timeout = 60000)
	public void emptyReportFolderTimesOut() throws Exception {
		// With the folder empty, no report can appear, so the wait must end by timing out.
		for (File xml : device.resolve("report/xml").toFile().listFiles()) {
			xml.delete();
		}
		HomeSettings.SMART_PIX_TIMEOUT = 1;
		SmartPix smartPix = new SmartPix();
		smartPix.sendAutoscanSequence();
		assertNull(smartPix.waitForXML());
		assertTrue(smartPix.timedOut());
	}
}
