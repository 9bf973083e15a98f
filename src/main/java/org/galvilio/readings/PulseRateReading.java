/*
 * Defines a persistable pulse rate reading in beats per minute. It rejects negative values and
 * orders readings by value.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

@PersistenceCapable(detachable = "true")
public class PulseRateReading extends Reading implements Comparable<PulseRateReading> {

	private static final long serialVersionUID = 6684684681555764185L;
	
	private static final String SHORT_NAME = "PR";
	private static final String LONG_NAME = "Pulse Rate";
	private static final String UNITS = "bpm";

	public PulseRateReading() {
		// empty constructor for JDO
	}

	public PulseRateReading(Patient patient, long timestamp, short value, String metadata, EntryMethod entryMethod) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, entryMethod);
		// Only negative values are rejected, so 0 is accepted. The check follows the superclass
		// call, so -5 throws and no instance reaches the caller.
		if (value < 0) {
			throw new IllegalArgumentException("PR must be greater than 0. value=" + value);
		}
	}

	public PulseRateReading(Patient patient, long timestamp, short value, EntryMethod entryMethod) {
		this(patient, timestamp, value, null, entryMethod);
	}

	@Override
	public String toString() {
		// No separator precedes the units, so a value of 72 prints as "PR=72bpm".
		return getShortName() + "=" + getValue() + getUnits();
	}

	@Override
	public int compareTo(PulseRateReading reading) {
		// Orders by the short value alone, ignoring patient and time.
		return Short.valueOf(getValue().shortValue()).compareTo(Short.valueOf(reading.getValue().shortValue()));
	}

}
