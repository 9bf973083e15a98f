/*
 * Holds a body weight in kilograms as a persistable double reading for a patient. Negative values
 * are rejected, the text form is dated and rounded to one decimal, and readings order by weight.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

@PersistenceCapable
public class WeightReading extends Reading<Double> implements Comparable<WeightReading> {

	private static final long serialVersionUID = 5248184626180451903L;
	
	final private static String SHORT_NAME = "Weight", LONG_NAME = "Weight", UNITS = "kg";
	
	public WeightReading(Patient patient, long timestamp, double value, String metadata, EntryMethod method) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, method);
		// Zero passes, and NaN also passes because every comparison with NaN is false.
		if (value < 0.0) {
			throw new IllegalArgumentException("bG must be greater than 0. value="+value);
		}	
	}

	public WeightReading(Patient patient, long timestamp, double value, EntryMethod method) {
		this(patient, timestamp, value, null, method);
	}

	@Override
	public String toString() {
		// A weight of 72.46 with metadata 'fasting' ends in 'Weight=72.5kg - fasting'; empty
		// metadata drops the suffix.
		return
			String.format("%1$tF %1$tR",getTimestamp())+": "+
			getShortName()+"="+
			String.format("%.1f",getValue())+getUnits()+
			(getMetadata().equals("") ? "" : " - "+getMetadata());
	}

	@Override
	public int compareTo(WeightReading reading) {
		return Double.valueOf(getValue()).compareTo(reading.getValue());
	}

}
