/*
 * Defines a persistable pulse amplitude reading with no units. It accepts only values from 0 to
 * 255 and orders readings by value.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

@PersistenceCapable(detachable = "true")
public class PulseAmplitudeReading extends Reading implements Comparable<PulseAmplitudeReading> {

	private static final long serialVersionUID = -2886394556316291161L;
	
	private static final String SHORT_NAME = "PA";
	private static final String LONG_NAME = "Pulse Amplitude";
	private static final String UNITS = "";

	public PulseAmplitudeReading() {
		// empty constructor for JDO
	}

	public PulseAmplitudeReading(Patient patient, long timestamp, short value, String metadata, EntryMethod entryMethod) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, entryMethod);
		// The range check runs after the superclass constructor, so input such as 300 or -1 throws
		// and the caller never receives an instance; 0 and 255 are both accepted.
		if (value < 0 || value > 255) {
			throw new IllegalArgumentException("PA must be between 0-255. value=" + value);
		}
	}

	public PulseAmplitudeReading(Patient patient, long timestamp, short value, EntryMethod entryMethod) {
		this(patient, timestamp, value, null, entryMethod);
	}

	@Override
	public String toString() {
		// Because the units are empty, a value of 120 prints as "PA=120".
		return getShortName() + "=" + getValue() + getUnits();
	}

	@Override
	public int compareTo(PulseAmplitudeReading reading) {
		// Compares the short values, so ties compare as 0 regardless of patient or time.
		return Short.valueOf(getValue().shortValue()).compareTo(Short.valueOf(reading.getValue().shortValue()));
	}

}
