/*
 * Models a blood pressure reading whose single integer value can pack both pressures as systolic
 * times 1000 plus diastolic. Static helpers convert between that packed form and
 * "systolic/diastolic" text.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

@PersistenceCapable
public class BloodPressureReading extends Reading {

	private static final long serialVersionUID = -2277397158350184321L;
	
	private static final String SHORT_NAME = "BP";
	private static final String LONG_NAME = "Blood Pressure";
	private static final String UNITS = "mmHg";

	public BloodPressureReading(Patient patient, long timestamp, int systolic, String metadata, EntryMethod method) {
		super(patient, timestamp, systolic, SHORT_NAME, LONG_NAME, UNITS, metadata, method);
	}

	public BloodPressureReading(Patient patient, long timestamp, int switchableLongValue, EntryMethod method) {
		this(patient, timestamp, switchableLongValue, null, method);
	}

	@Override
	public String toString() {
		return getShortName() + "=" + getValue() + getUnits();
	}

	public static String decodePressure(int switchableLongValue) {
		// Integer division splits the packed value, so 120080 gives 120 and 80; it round-trips
		// only while diastolic is below 1000.
		int systolic = (int) (switchableLongValue / 1000);
		int diastolic = (int) (switchableLongValue - (systolic * 1000));
		String reading = systolic + "/" + diastolic;
		return reading;
	}

	public static int encodePressure(String reading) {
		// Expects text such as "120/80", which encodes to 120080; text without a slash or with
		// non-numeric parts throws.
		String[] pressure = reading.split("/");
		int value = Integer.parseInt(pressure[0]) * 1000 + Integer.parseInt(pressure[1]);
		return value;
	}
}
