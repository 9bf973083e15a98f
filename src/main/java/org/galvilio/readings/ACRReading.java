package org.galvilio.readings;

import org.galvilio.shared.Patient;

/**
 *	This is for urinary albumin:creatinine ratio readings.
 */
public class ACRReading extends Reading implements Comparable<ACRReading> {

	private static final long serialVersionUID = 1L;
	private static final String SHORT_NAME = "ACR";
	private static final String LONG_NAME = "ACR";
	private static final String UNITS = "";

	/**
	 * No-argument constructor for persistence.
	 */
	public ACRReading() {
	}

	/**
	 * @param patient
	 * @param timestamp
	 * @param reading
	 * @param method
	 * @param metadata Optional free text.
	 */
	public ACRReading(Patient patient, long timestamp, double reading, String metadata, EntryMethod method) {
		// Units are empty, so toString prints the bare number, e.g. "ACR=3.4".
		super(patient, timestamp, Double.valueOf(reading), SHORT_NAME, LONG_NAME, UNITS, metadata, method);
	}

	/**
	 * @param patient
	 * @param timestamp
	 * @param value
	 * @param method
	 */
	public ACRReading(Patient patient, long timestamp, double value, EntryMethod method) {
		this(patient, timestamp, value, null, method);
	}
	
	@Override
	public String toString() {
		// Format "%1$tF %1$tR" reuses one timestamp argument, giving e.g. "2000-01-31 14:05".
		// Calls equals on getMetadata(), so that value must be non-null for this to work.
		return String.format("%1$tF %1$tR",getTimestamp()) + ": " + getShortName() + "=" + String.format("%.1f",getValue())+getUnits()+ ((!getMetadata().equals("")?" - "+getMetadata():""));
	}
	
	
	/**
	 * Compares this reading to another by value.
	 * <li> negative if this is less than 'o'
	 * <li> 0 if this equals 'o'
	 * <li> positive if this is greater than 'o'
	 */
	@Override
	public int compareTo(ACRReading o) {
		// Double.compareTo orders NaN above all values and -0.0 below 0.0, so sorting stays
		// consistent even where == would not.
		return Double.valueOf(getValue().doubleValue()).compareTo(Double.valueOf(o.getValue().doubleValue()));
	}
		
}
