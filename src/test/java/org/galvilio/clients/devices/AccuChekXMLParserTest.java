/*
 * Runs the two SmartPix report parsers on report files and collects, in received, each reading
 * they pass to the listener. The meter and pump helpers call parse, register the listener, then
 * call processReadings with a last-import time and a device id. The device id comes back on the
 * readings. Expected times come from time, so they are in the default time zone. Tests check the
 * readings' order, values, types and metadata against fixed report files.
 */
package org.galvilio.clients.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.readings.EntryMethod;
import org.galvilio.readings.InsulinBasalDailyTotalReading;
import org.galvilio.readings.InsulinBasalReading;
import org.galvilio.readings.InsulinBolusDailyTotalReading;
import org.galvilio.readings.InsulinBolusReading;
import org.galvilio.readings.Reading;
import org.galvilio.shared.Patient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the two SmartPix report parsers, on the device stand-in's exports (stubs/smartpix)
 * and a mg/dL meter report: units, HI and LO, dates, bolus types, daily totals and the
 * newer-than-last-import filter.
 */
public class AccuChekXMLParserTest {

	/**
	 * A relative path, so the tests must run from the project root, where the stub device's folder
	 * is.
	 */
	private static final String XML = "stubs/smartpix/report/xml/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<Reading> received = new ArrayList<Reading>();

	private static long time(String dateTime) throws Exception {
		// Minute precision, parsed in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateTime).getTime();
	}

	private AccuChekGlucoseMeterXMLParser meter(String path, long lastImport) {
		AccuChekGlucoseMeterXMLParser parser = new AccuChekGlucoseMeterXMLParser(path, new Patient("X", "Y"));
		parser.parse();
		parser.addDeviceListener(received::add);
		// 7 is the meter id that each BloodGlucoseReading carries.
		parser.processReadings(lastImport, 7);
		return parser;
	}

	private AccuChekInsulinPumpXMLParser pump(long lastImport) {
		AccuChekInsulinPumpXMLParser parser = new AccuChekInsulinPumpXMLParser(XML + "I3180422.XML", new Patient("X", "Y"));
		parser.parse();
		parser.addDeviceListener(received::add);
		// 9 is the pump id that each pump reading carries.
		parser.processReadings(lastImport, 9);
		return parser;
	}

	private double value(int i) {
		return received.get(i).getValue().doubleValue();
	}

	@Test
	public void meterReportGivesReadingsOldestFirstWithHiLoAndSkipsUndatedRows() throws Exception {
		AccuChekGlucoseMeterXMLParser parser = meter(XML + "G4021177.XML", 0);
		assertEquals(time("2026-12-11 21:05"), parser.getDate().getTime());
		assertEquals("GM4021177", parser.getGlucoseMeter().getSerialNumber());
		assertEquals("Roche", parser.getGlucoseMeter().getManufacturer());
		assertEquals(12, received.size());
		BloodGlucoseReading first = (BloodGlucoseReading) received.get(0);
		assertEquals(time("2026-12-09 07:40"), first.getTimestamp());
		assertEquals(5.8, value(0), 1e-9);
		assertEquals(7, first.getGlucoseMeterID());
		assertEquals(EntryMethod.AUTOMATIC, first.getEntryMethod());
		// LO reads as 0.5 and HI reads as 33.4.
		assertEquals(0.5, value(2), 1e-9);
		assertEquals(33.4, value(7), 1e-9);
		// The 12 readings run oldest first: the first is 09 December 07:40 and the last is 11
		// December 21:02.
		assertEquals(time("2026-12-11 21:02"), received.get(11).getTimestamp());
	}

	@Test
	public void mgDlMeterIsConvertedButHiAndLoKeptAndTwoDigitYearsAndMissingTimeAreRead() throws Exception {
		// The report is a test resource next to this class, not a file from the stub device.
		File report = new File(getClass().getResource("G-mgdl.XML").toURI());
		AccuChekGlucoseMeterXMLParser parser = meter(report.getPath(), 0);
		// The report date has no time, so it reads as midnight.
		assertEquals(time("2026-12-11 00:00"), parser.getDate().getTime());
		assertEquals(4, received.size());
		assertEquals(time("2026-12-10 22:00"), received.get(0).getTimestamp());
		assertEquals(5.0, value(0), 1e-9);
		assertEquals(10.0, value(1), 1e-9);
		// Values are converted to 5.0 and 10.0. HI and LO still read as 33.4 and 0.5, not as
		// converted numbers.
		assertEquals(33.4, value(2), 1e-9);
		assertEquals(0.5, value(3), 1e-9);
	}

	@Test
	public void meterSendsOnlyReadingsNewerThanTheLastImport() throws Exception {
		// With the last import at 22:10 on 10 December, only 4 readings are newer. The first of
		// them is 07:55 the next morning.
		meter(XML + "G4021177.XML", time("2026-12-10 22:10"));
		assertEquals(4, received.size());
		assertEquals(time("2026-12-11 07:55"), received.get(0).getTimestamp());
	}

	@Test
	public void reportFailingItsDtdGivesNoReadings() throws Exception {
		File report = folder.newFile("G0.XML");
		// A small report that fails validation against its DTD. The parser sends nothing for it,
		// not even the one well-formed BG row.
		Files.write(report.toPath(), ("<REPORT><DEVICE Name=\"M\" SN=\"1\" Dt=\"2026-12-11\" BGUnit=\"mmol/L\"/>"
				+ "<BG Val=\"5.0\" Dt=\"2026-12-11\" Tm=\"07:00\"/></REPORT>").getBytes("ISO-8859-1"));
		meter(report.getPath(), 0);
		assertTrue(received.isEmpty());
	}

	@Test
	public void pumpReportGivesBolusTypesBasalRatesAndDailyTotals() throws Exception {
		AccuChekInsulinPumpXMLParser parser = pump(0);
		assertEquals(time("2026-12-11 21:10"), parser.getDate().getTime());
		assertEquals("IP3180422", parser.getInsulinPump().getSerialNumber());
		// 14 basal readings, 10 boluses and 4 daily totals, in that order by kind.
		assertEquals(14 + 10 + 2 + 2, received.size());
		InsulinBasalReading tbr = (InsulinBasalReading) received.get(3);
		assertEquals(time("2026-12-09 15:25"), tbr.getTimestamp());
		// A temporary basal rate: 50% decrease, no increase, profile 1.
		assertEquals("TBRdec<50%>TBRinc<null>profile<1>", tbr.getMetadata());
		assertEquals(9, tbr.getInsulinPumpID());
		int[] types = new int[10];
		for (int i = 0; i < 10; i++) {
			types[i] = ((InsulinBolusReading) received.get(14 + i)).getBolusType();
		}
		// Std, Std, Std, Std, Ext, Std, Scr, Std, Mul, Std: oldest first
		assertEquals("[1, 1, 1, 1, 3, 1, 2, 1, 4, 1]", java.util.Arrays.toString(types));
		// basal daily total = bolus+basal total minus bolus total, stamped at 23:59
		InsulinBasalDailyTotalReading basal = (InsulinBasalDailyTotalReading) received.get(24);
		assertEquals(time("2026-12-09 23:59"), basal.getTimestamp());
		assertEquals(16.9, value(24), 1e-9);
		assertEquals(17.6, value(25), 1e-9);
		assertEquals(15.5, value(26), 1e-9);
	}

	@Test
	public void pumpSendsOnlyReadingsAndDailyTotalsNewerThanTheLastImport() throws Exception {
		pump(time("2026-12-10 12:00"));
		// After noon on 10 December: 5 basal readings, 6 boluses and one of each daily total.
		// Totals are stamped 23:59, so the 10 December totals count as newer, while the 9 December
		// totals are left out.
		assertEquals(5 + 6 + 1 + 1, received.size());
		assertEquals(time("2026-12-10 19:00"), received.get(0).getTimestamp());
		// Boluses start at index 5 with 12:45, before the 19:00 basal. Readings are grouped by
		// kind first, then ordered by time within each kind.
		assertEquals(time("2026-12-10 12:45"), received.get(5).getTimestamp());
		assertTrue(received.get(11) instanceof InsulinBasalDailyTotalReading);
		assertEquals(time("2026-12-10 23:59"), received.get(12).getTimestamp());
	}
}
