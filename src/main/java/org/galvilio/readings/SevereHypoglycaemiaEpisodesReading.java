/*
 * Wraps a count of severe hypoglycaemia episodes as a persistable integer reading for a patient.
 * Negative counts are rejected, the text form is dated, and readings order by count alone.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

@PersistenceCapable
public class SevereHypoglycaemiaEpisodesReading extends
		Reading<Integer> implements Comparable<SevereHypoglycaemiaEpisodesReading> {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;

	final private static String SHORT_NAME = "Sev. Hypoglyc.", LONG_NAME = "Episodes of severe hypoglycaemia", UNITS = "";
	
	public SevereHypoglycaemiaEpisodesReading(Patient patient, long timestamp, int value, String metadata, EntryMethod method) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, method);
			
		// Zero is accepted. The check runs only after the superclass constructor, so a negative
		// count throws before the caller receives the object.
		if (value < 0)
			throw new IllegalArgumentException("Must be greater than 0. value=" + value);
	}
	
	public SevereHypoglycaemiaEpisodesReading(Patient patient, long timestamp, int value, EntryMethod method) {
		this(patient, timestamp, value, null, method);
	}

	@Override
	public String toString() {
		// UNITS is empty, so a count of 3 with empty metadata prints the date and time followed by
		// ': Sev. Hypoglyc.=3'.
		return
			String.format("%1$tF %1$tR",getTimestamp())+": "+
			getShortName()+"="+getValue()+getUnits()+
			(getMetadata().equals("") ? "" : " - "+getMetadata());
	}

	@Override
	public int compareTo(SevereHypoglycaemiaEpisodesReading reading) {
		// Orders by count only, ignoring timestamp and patient.
		return Integer.valueOf(getValue()).compareTo(reading.getValue());
	}

}
