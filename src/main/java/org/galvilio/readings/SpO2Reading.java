/*
 * Holds an oxygen-saturation percentage as a persistable short reading for a patient, limited to
 * 0–100. It prints without timestamp or metadata and orders by value.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

@PersistenceCapable
public class SpO2Reading extends Reading<Short> implements Comparable<SpO2Reading> {

	private static final long serialVersionUID = 1951144427088673316L;
	
	final private static String SHORT_NAME = "SpO2", LONG_NAME = "Oxygen Saturation", UNITS = "%";
	
	public SpO2Reading(Patient patient, long timestamp, short value, String metadata, EntryMethod method) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, method);
		// Both bounds are inclusive: 100 and 0 pass, while 101 or -1 throws after the superclass
		// constructor has run.
		if (value > 100 || value < 0)
			throw new IllegalArgumentException("SpO2 must be between 0-100%. value="+value);
	}
	
	public SpO2Reading(Patient patient, long timestamp, short value, EntryMethod method) {
		this(patient, timestamp, value, null, method);
	}
	
	/* (non-Javadoc)
	 * 
	 * toString returns just the reading, without timestamp or metadata
	 * @see org.galvilio.readings.Reading#toString()
	 */
	@Override
	public String toString() {
		return getShortName()+"="+getValue()+getUnits();
	}

	@Override
	public int compareTo(SpO2Reading reading) {
		// Compares the two values numerically, so 95 sorts before 98 regardless of timestamp.
		return Short.valueOf(getValue()).compareTo(reading.getValue());
	}

}
