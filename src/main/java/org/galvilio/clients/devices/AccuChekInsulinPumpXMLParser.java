/*
 * Turns a pump's XML report into readings. The base class walks the XML and hands each element
 * here. The IP element creates the pump record, and profiles, timeslots, boluses, basal rates,
 * events and the check value then fill it in. Parsing only collects data; nothing reaches a
 * listener until processReadings runs. processReadings first turns each combined daily total into
 * a basal-only total, then sends the readings newer than a given time. Every handler except
 * timeslots and ACSPIX writes into the record that IP creates, so IP must come before those
 * elements in the report.
 */
package org.galvilio.clients.devices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.galvilio.readings.EntryMethod;
import org.galvilio.readings.InsulinBasalDailyTotalReading;
import org.galvilio.readings.InsulinBasalReading;
import org.galvilio.readings.InsulinBolusDailyTotalReading;
import org.galvilio.readings.InsulinBolusReading;
import org.galvilio.readings.Reading;
import org.galvilio.shared.InsulinPump;
import org.galvilio.shared.InsulinType;
import org.galvilio.shared.Patient;
import org.jdom.Element;

public class AccuChekInsulinPumpXMLParser extends SmartPixXMLDevice {

	private static final Logger logger = Logger
			.getLogger(AccuChekInsulinPumpXMLParser.class);
	private static final String DEVICE_NAME = "Accu-Chek Spirit";
	/**
	 * Pump clock time, model and serial come from the IP element; each is null until one has been
	 * processed.
	 */
	protected Date date = null;
	protected String serialNumber = null;
	protected String model = null;
	/**
	 * Created by processIP; the IPPROFILE, BOLUS, BASAL, EVENT and CHECK handlers write into it,
	 * so they throw NullPointerException if they are reached first.
	 */
	private AccuChekInsulinPumpData insulinPumpData;
	/**
	 * Timeslot number to units, filled from every IPTIMESLOT seen since the last IPPROFILE. Each
	 * profile is handed its own map, which the timeslots that follow it fill.
	 */
	private HashMap<Integer, Double> timeslots = new HashMap<Integer, Double>();
	
	public AccuChekInsulinPumpXMLParser(String path, Patient patient) {
		setXmlPath(path);
		this.patient = patient;
	}
	
	@Override
	public void processElement(Element element) {
		// Names match case-sensitively; any other element is ignored here, though the base class
		// still visits its children.
		String name = element.getName();
		logger.debug("Element: " + name);
		if (name.equals("IPTIMESLOT")) {
			processIPTimeslot(element);
		} else if (name.equals("ACSPIX")) {
			processAcsPix(element);
		} else if (name.equals("IP")) {
			processIP(element);
		} else if (name.equals("IPPROFILE")) {
			processIPProfile(element);
		} else if (name.equals("BOLUS")) {
			processBolus(element);
		} else if (name.equals("BASAL")) {
			processBasal(element);
		} else if (name.equals("EVENT")) {
			processEvent(element);
		} else if (name.equals("CHECK")) {
			processCheck(element);
		}
	}
	
	private void processIPTimeslot(Element element) {
		logger.debug(" Number " + element.getAttributeValue("Number") + " IU "
				+ element.getAttributeValue("IU"));
		// A repeated slot number overwrites the earlier units. A missing Number throws
		// NumberFormatException and a missing IU throws NullPointerException.
		timeslots.put(Integer.parseInt(element.getAttributeValue("Number")),
				Double.valueOf(element.getAttributeValue("IU"))
						.doubleValue());
	}
	
	/**
	 * Only logged; the type, serial and version are not kept.
	 */
	private void processAcsPix(Element element) {
		logger.debug(" Type " + element.getAttributeValue("Type") + " SN "
				+ element.getAttributeValue("SN") + " Ver "
				+ element.getAttributeValue("Ver"));
	}
	
	private void processIP(Element element) {
		logger.debug(" Name " + element.getAttributeValue("Name") + " SN "
				+ element.getAttributeValue("SN") + " Dt "
				+ element.getAttributeValue("Dt") + " Tm "
				+ element.getAttributeValue("Tm") + " RestUseDays "
				+ element.getAttributeValue("RestUseDays") + " ActiveProf "
				+ element.getAttributeValue("ActiveProf"));
		model = element.getAttributeValue("Name");
		serialNumber = element.getAttributeValue("SN");
		// If Dt or Tm does not parse, dateFormat returns null and the debug line below throws
		// NullPointerException.
		date = dateFormat(element.getAttributeValue("Dt"), element
				.getAttributeValue("Tm"));
		logger.debug("Date: " + date.toString());
		// RestUseDays must be an integer string or parseInt throws.
		insulinPumpData = new AccuChekInsulinPumpData(element
				.getAttributeValue("Name"), element
				.getAttributeValue("SN"), date, Integer.parseInt(element
				.getAttributeValue("RestUseDays")), element
				.getAttributeValue("ActiveProf"));
	}
	
	private void processIPProfile(Element element) {
		logger.debug(" Name " + element.getAttributeValue("Name") + " Active "
				+ element.getAttributeValue("Active") + " IUday "
				+ element.getAttributeValue("IUday"));
		// Only the exact value 1 marks the profile active; 0, 2 or any other integer gives false.
		boolean active = Integer.parseInt(element.getAttributeValue("Active")) == 1;
		// Timeslots seen before the first IPPROFILE stay in the initial map, which is handed to no
		// profile.
		timeslots = new HashMap<Integer, Double>();
		insulinPumpData.addProfile(element.getAttributeValue("Name"),
				new AccuChekInsulinProfile(element.getAttributeValue("Name"),
						active, Double.valueOf(element.getAttributeValue(
								"IUday")), timeslots));
	}
	
	private void processBolus(Element element) {
		logger.debug(" Dt " + element.getAttributeValue("Dt") + " Tm "
				+ element.getAttributeValue("Tm") + " type "
				+ element.getAttributeValue("type") + " amount "
				+ element.getAttributeValue("amount") + " remark "
				+ element.getAttributeValue("remark"));
		// A non-empty type marks a single bolus; an empty one marks a summary row, told apart by
		// its remark. A missing type attribute throws here.
		if (element.getAttributeValue("type").length() > 0) {
			String remark = element.getAttributeValue("remark");
			Date date = dateFormat(element.getAttributeValue("Dt"), element
					.getAttributeValue("Tm"));
			// Codes match case-insensitively; an unrecognised code leaves type at 0.
			int type = 0;
			String typeValue = element.getAttributeValue("type");
			// Bolus types: 1 standard, 2 scroll, 3 extended, 4 multiwave
			if (typeValue.equalsIgnoreCase("std")) {
				type = 1;
			}
			if (typeValue.equalsIgnoreCase("scr")) {
				type = 2;
			}
			if (typeValue.equalsIgnoreCase("ext")) {
				type = 3;
			}
			if (typeValue.equalsIgnoreCase("mul")) {
				type = 4;
			}
			InsulinBolusReading reading = new InsulinBolusReading(patient, date
					.getTime(), Double.valueOf(
					element.getAttributeValue("amount")).doubleValue(), remark,
					EntryMethod.AUTOMATIC, type, -1, InsulinType.UNKNOWN);
			insulinPumpData.addBolusReading(reading);
		} else {
			// Summary rows with any other remark are dropped.
			String remark = element.getAttributeValue("remark");
			if (remark.equalsIgnoreCase("bolus total")) {
				String dateString = element.getAttributeValue("Dt").trim();
				// Both kinds of daily total are stamped 23:59 on the row's trimmed date, so a
				// day's bolus total and combined total share a timestamp. processDailyBasalTotals
				// relies on this to pair them.
				Date date = dateFormat(dateString, "23:59");
				InsulinBolusDailyTotalReading reading = 
					new InsulinBolusDailyTotalReading(patient, date.getTime(),
							Double.valueOf(element.getAttributeValue("amount")),
						null, EntryMethod.AUTOMATIC);
				insulinPumpData.addBolusDailyTotal(reading);
				logger.debug(reading.toString());
			} else if (remark.equalsIgnoreCase("bolus+basal total")) {
				String dateString = element.getAttributeValue("Dt").trim();
				Date date = dateFormat(dateString, "23:59");
				// The combined bolus-plus-basal figure is stored as a basal total for now;
				// processDailyBasalTotals later replaces it with the basal share.
				InsulinBasalDailyTotalReading reading =
					new InsulinBasalDailyTotalReading(patient, date.getTime(),
							Double.valueOf(element.getAttributeValue("amount")).doubleValue(),
						null, EntryMethod.AUTOMATIC);
				insulinPumpData.addBasalDailyTotal(reading);
				logger.debug(reading.toString());
			}
		}
	}
	
	private void processBasal(Element element) {
		logger.debug(" Dt " + element.getAttributeValue("Dt") + " Tm "
				+ element.getAttributeValue("Tm") + " cbrf "
				+ element.getAttributeValue("cbrf") + " remark "
				+ element.getAttributeValue("remark"));
		// Packs the temporary-rate and profile attributes into one remark. For example, TBRdec "",
		// TBRinc "" and profile "1" give "TBRdec<>TBRinc<>profile<1>", and a missing attribute
		// appears as "null".
		String remark = "TBRdec<" + element.getAttributeValue("TBRdec") + ">"
				+ "TBRinc" + "<" + element.getAttributeValue("TBRinc") + ">"
				+ "profile" + "<" + element.getAttributeValue("profile") + ">";
		Date date = dateFormat(element.getAttributeValue("Dt"), element
				.getAttributeValue("Tm"));
		// The cbrf attribute becomes the reading's value.
		InsulinBasalReading reading = new InsulinBasalReading(patient, date
				.getTime(), Double.valueOf(element.getAttributeValue("cbrf")),
				remark, EntryMethod.AUTOMATIC, -1);
		insulinPumpData.addBasalReading(reading);
	}
	
	private void processEvent(Element element) {
		logger.debug(" Dt " + element.getAttributeValue("Dt") + " Tm "
				+ element.getAttributeValue("Tm") + " shortinfo "
				+ element.getAttributeValue("shortinfo") + " description "
				+ element.getAttributeValue("description"));
		Date date = dateFormat(element.getAttributeValue("Dt"), element
				.getAttributeValue("Tm"));
		insulinPumpData.addEvent(new AccuChekInsulinPumpEvent(date, element
				.getAttributeValue("shortinfo"), element
				.getAttributeValue("description")));
	}
	
	private void processCheck(Element element) {
		logger
				.debug(" CRC "
						+ element.getAttributeValue("CRC"));
		// The CRC is stored as text; nothing here checks it against the report.
		insulinPumpData.setCheck(element.getAttributeValue("CRC"));

	}
	
	/**
	 * Readings are sent only by processReadings, so a listener added after parse still receives
	 * them all. A lastImport of 0 lets through every reading with a positive timestamp.
	 */
	public static void main(String[] args) {
		AccuChekInsulinPumpXMLParser parser = new AccuChekInsulinPumpXMLParser(
				"file:///C:/Documents and Settings/user/Desktop/i303123.XML", 
				new Patient("X", "Y"));
		parser.parse();
		parser.addDeviceListener(new DeviceListener() {
			public void readingReceived(Reading reading) {
				logger.debug(reading.getClass().toString() + ": "
						+ reading.toString());
			}
		});
		parser.processReadings(0, -1);
	}

	public String getDeviceName() {
		return DEVICE_NAME;
	}

	/**
	 * Call only after parse(). Basal and bolus readings and daily totals are sent only when
	 * strictly newer than lastImport. Each list is sent in reverse of its parsed order.
	 */
	public void processReadings(long lastImport, int insulinPumpID) {
		// Must run first, because it rewrites the basal daily totals that are copied below.
		processDailyBasalTotals();
		// Reversing these copies leaves the lists held by insulinPumpData in parsed order.
		LinkedList<InsulinBasalReading> basalReadings = new LinkedList<InsulinBasalReading>(insulinPumpData.getBasalReadings());
		LinkedList<InsulinBolusReading> bolusReadings = new LinkedList<InsulinBolusReading>(insulinPumpData.getBolusReadings());
		LinkedList<InsulinBasalDailyTotalReading> basalDTReadings = new LinkedList<InsulinBasalDailyTotalReading>(insulinPumpData.getBasalDailyTotals());
		LinkedList<InsulinBolusDailyTotalReading> bolusDTReadings = new LinkedList<InsulinBolusDailyTotalReading>(insulinPumpData.getBolusDailyTotals());
		Collections.reverse(basalReadings);
		Collections.reverse(bolusReadings);
		Collections.reverse(basalDTReadings);
		Collections.reverse(bolusDTReadings);
		// Sends basal readings first, then boluses, basal totals and bolus totals. A reading
		// stamped exactly at lastImport is skipped.
		for(InsulinBasalReading reading : basalReadings) {
			if(reading.getTimestamp() > lastImport) {
				// Only basal and bolus readings are tagged with the pump ID; daily totals are sent
				// without it.
				reading.setInsulinPumpID(insulinPumpID);
				readingReceived(reading);
			}
		}
		for(InsulinBolusReading reading : bolusReadings) {
			if(reading.getTimestamp() > lastImport) {
				reading.setInsulinPumpID(insulinPumpID);
				readingReceived(reading);
			}
		}
		for(InsulinBasalDailyTotalReading reading : basalDTReadings) {
			if(reading.getTimestamp() > lastImport) {
				readingReceived(reading);
			}
		}
		for(InsulinBolusDailyTotalReading reading : bolusDTReadings) {
			if(reading.getTimestamp() > lastImport) {
				readingReceived(reading);
			}
		}
	}
	
	/**
	 * Pairs each combined total with the bolus total of the same timestamp and keeps the
	 * difference as the basal total; for example, combined 40.0 minus bolus 15.5 gives 24.5. A
	 * combined total with no matching bolus total is dropped, and the stored list is replaced by
	 * the new one.
	 */
	private void processDailyBasalTotals() {
		ArrayList<InsulinBasalDailyTotalReading> newDailyTotals = 
			new ArrayList<InsulinBasalDailyTotalReading>();
		for(InsulinBasalDailyTotalReading reading : insulinPumpData.getBasalDailyTotals()) {
			InsulinBolusDailyTotalReading bolusDT = 
				getBolusDailyTotalByTimestamp(reading.getTimestamp());
			if(bolusDT != null) {
				newDailyTotals.add(new InsulinBasalDailyTotalReading(
						reading.getPatient(), reading.getTimestamp(),
						reading.getValue().doubleValue() - bolusDT.getValue().doubleValue(),
						reading.getEntryMethod()));
			}			
		}
		insulinPumpData.setBasalDailyTotals(newDailyTotals);
	}

	/**
	 * A linear scan that returns the first bolus total with exactly this timestamp, or null if
	 * none matches.
	 */
	private InsulinBolusDailyTotalReading getBolusDailyTotalByTimestamp(
			long timestamp) {
		for(InsulinBolusDailyTotalReading reading : insulinPumpData.getBolusDailyTotals()) {
			if(reading.getTimestamp() == timestamp) {
				return(reading);
			}
		}
		return(null);
	}

	public Date getDate() {
		return(date);
	}

	/**
	 * Built from the model and serial captured from the IP element, so both are null before parse;
	 * the other fields are fixed values.
	 */
	public InsulinPump getInsulinPump() {
		return(new InsulinPump(
				-1, null, "Roche", model, null, null, serialNumber));
	}

}
