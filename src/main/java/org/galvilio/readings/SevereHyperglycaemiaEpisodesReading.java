/*
 * Defines a persistable count of severe hyperglycaemia episodes that rejects negative counts and
 * orders readings by count. Unlike the other readings, it prints itself with a date-time stamp and
 * optional metadata.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

@PersistenceCapable(detachable = "true")
public class SevereHyperglycaemiaEpisodesReading extends Reading implements Comparable<SevereHyperglycaemiaEpisodesReading> {
	
	private static final long serialVersionUID = 1L;

	private static final String SHORT_NAME = "Sev. Hyperglyc.";
	private static final String LONG_NAME = "Episodes of severe hyperglycaemia";
	private static final String UNITS = "";

	public SevereHyperglycaemiaEpisodesReading() {
		// empty constructor for JDO
	}

	public SevereHyperglycaemiaEpisodesReading(Patient patient, long timestamp, int value, String metadata, EntryMethod entryMethod) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, entryMethod);
		// Zero is accepted and only negative counts throw. The check runs after the superclass
		// constructor.
		if (value < 0) {
			throw new IllegalArgumentException("Must be greater than 0. value=" + value);
		}
	}

	public SevereHyperglycaemiaEpisodesReading(Patient patient, long timestamp, int value, EntryMethod entryMethod) {
		this(patient, timestamp, value, null, entryMethod);
	}

	@Override
	public String toString() {
		// Both format specifiers reuse the one timestamp argument, giving the ISO date followed by
		// 24-hour hours:minutes. The " - metadata" suffix is added only when the metadata is not
		// the empty string.
		return String.format("%1$tF %1$tR", this.getTimestamp()) + ": " + getShortName() + "=" + getValue() + getUnits() + (!getMetadata().equals("") ? (" - " + getMetadata()) : "");
	}

	@Override
	public int compareTo(SevereHyperglycaemiaEpisodesReading reading) {
		// Compares counts as ints, so patient and timestamp play no part in the order.
		return Integer.valueOf(getValue().intValue()).compareTo(Integer.valueOf(reading.getValue().intValue()));
	}

}
