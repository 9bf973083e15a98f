package org.galvilio.readings;

import org.galvilio.shared.Patient;

public class BloodGlucoseProfileReading extends Reading {

	private static final long serialVersionUID = 5248184626180451903L;
	private static final String SHORT_NAME = "bG";
	private static final String LONG_NAME = "Blood Glucose";
	private static final String UNITS = "mmol/l";

	/**
	 * No-argument constructor for persistence.
	 */
	public BloodGlucoseProfileReading() {
	}

	/**
	 * @param patient
	 * @param timestamp
	 * @param value must not be negative.
	 * @param metadata Optional free text.
	 * @param method
	 */
	public BloodGlucoseProfileReading(Patient patient, long timestamp, double value, String metadata, EntryMethod method) {
		super(patient, timestamp, Double.valueOf(value), SHORT_NAME, LONG_NAME, UNITS, metadata, method);
		// The check runs after super(...), since super must come first; zero is accepted despite
		// the message, only negatives are rejected.
		if (value < 0.0)
			throw new IllegalArgumentException("bG must be greater than 0. value="+value);
	}

	/**
	 * @param patient
	 * @param timestamp
	 * @param value must not be negative.
	 * @param method
	 */
	public BloodGlucoseProfileReading(Patient patient, long timestamp, double value, EntryMethod method) {
		// Passes null metadata; toString depends on getMetadata() returning a non-null value for
		// such readings.
		this(patient, timestamp, value, null, method);
	}
	
	@Override
	public String toString() {
		// Value is rounded to one decimal for display, e.g. 5.46 prints as "bG=5.5mmol/l".
		return String.format("%1$tF %1$tR",getTimestamp()) + ": " + getShortName() + "=" + String.format("%.1f",getValue())+getUnits()+ ((!getMetadata().equals("")?" - "+getMetadata():""));
	}
	
}
