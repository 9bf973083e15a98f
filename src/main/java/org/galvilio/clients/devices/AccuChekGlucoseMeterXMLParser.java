/*
 * Turns an Accu-Chek meter's XML export into blood glucose readings. processElement receives
 * elements by name: DEVICE records the meter's model, serial number, clock and glucose unit, and
 * BG adds a reading, in mmol/L, to the data buffer. Later, processReadings passes the buffered
 * readings newer than a cutoff to readingReceived, each tagged with a meter ID. Because the unit
 * flag is set only by DEVICE, that element must come before the BG elements for mg/dL values to be
 * converted.
 */
package org.galvilio.clients.devices;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;

import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.readings.EntryMethod;
import org.galvilio.shared.GlucoseMeter;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;
import org.jdom.Element;

public class AccuChekGlucoseMeterXMLParser extends SmartPixXMLDevice {

	private final static String DEVICE_NAME="Accu-Chek Glucose Meter";
	
	protected Date date=null;
	protected String serialNumber=null;
	protected String model=null;
	/**
	 * Holds readings in document order until processReadings passes them on.
	 */
	private LinkedList<BloodGlucoseReading> data;
	/**
	 * Starts as mmol/L, and only a DEVICE element with BGUnit "mg/dL" clears it.
	 */
	private boolean isMmoll=true;

	
	@Override
	public void processElement(Element e) {
		System.out.print("Element: "+e.getName());		
		
		if (e.getName().equalsIgnoreCase("DEVICE")) {
			processDevice(e);
		} else if (e.getName().equalsIgnoreCase("BG")) {
			processBG(e);
		}
	}

	private void processDevice(Element e) {
		// JDOM returns null for a missing attribute, so a DEVICE element needs a BGUnit attribute
		// to avoid a NullPointerException.
		if (e.getAttributeValue("BGUnit").equalsIgnoreCase("mg/dL"))
			this.isMmoll=false;
		this.model=e.getAttributeValue("Name");
		this.serialNumber=e.getAttributeValue("SN");
		this.date = dateFormat(e.getAttributeValue("Dt"), e.getAttributeValue("Tm"));
		System.out.println("Date: "+this.date.toString());
	}

	private void processBG(Element e) {
		// A BG element without both Dt and Tm is skipped without logging.
		if ((e.getAttributeValue("Dt")!=null)&& (e.getAttributeValue("Tm")!=null)) {
			
		
			System.out.println(" Dt "+e.getAttributeValue("Dt")+" Tm "+e.getAttributeValue("Tm")+" val "+e.getAttributeValue("Val"));
			Date d = dateFormat(e.getAttributeValue("Dt"), e.getAttributeValue("Tm"));

			double val=0.0;
			String dblString=e.getAttributeValue("Val");
			
			// "hi" and "lo" become fixed mmol/L values; any other unparsable text stays 0.0.
			try {
				val = Double.valueOf(dblString).doubleValue();
				if (!this.isMmoll) {
					// The value is converted after parsing, so the buffer holds only mmol/L
					// values.
					val=Utils.convertMgDl2MmolLGlucose(val);
				}
			} catch (NumberFormatException ex) {
				if (dblString.equalsIgnoreCase("hi"))
					val=33.4;
				else if (dblString.equalsIgnoreCase("lo"))
					val=0.5;
			}
			// The meter ID given here is replaced in processReadings before the reading is passed
			// on.
			BloodGlucoseReading p=new BloodGlucoseReading(patient, d.getTime(), val, null, EntryMethod.AUTOMATIC, -1);
			data.add(p);
		}
	}

	@Override
	public String getDeviceName() {
		return DEVICE_NAME;
	}

	public AccuChekGlucoseMeterXMLParser(String file,Patient patient) {
		super();
		setXmlPath(file);
		this.patient=patient;
		this.data=new LinkedList<BloodGlucoseReading>();
	}
	
	public void processReadings(long d,int glucoseMeterID){
		// Reverses the buffer in place, so a second call processes the readings in the original
		// document order.
		Collections.reverse(data);
		for(BloodGlucoseReading bgr : data){				
			// The test is strictly later than d, so a reading stamped exactly at the cutoff is
			// skipped.
			if (bgr.getTimestamp()>d) {
				bgr.setGlucoseMeterID(glucoseMeterID);
				readingReceived(bgr);
			}
		}		
	}
	
	public Date getDate() {		
		return this.date;
	}
	
	public GlucoseMeter getGlucoseMeter() {
		// Builds a new object on each call, with the maker fixed and ID -1, from whatever DEVICE
		// recorded.
		return new GlucoseMeter(-1,"Roche",this.model,this.serialNumber);
	}

}
