/*
 * Models a cholesterol reading in mmol/l that accepts any value unchecked, prints it rounded to
 * one decimal place and sorts by value.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

@PersistenceCapable
public class CholesterolReading extends Reading implements Comparable<CholesterolReading> {

	private static final long serialVersionUID = -8472627339512504855L;

	private static final String SHORT_NAME = "Chol";
	private static final String LONG_NAME = "Cholesterol";
	private static final String UNITS = "mmol/l";
	
	public CholesterolReading(Patient patient, long timestamp, double value, String metadata, EntryMethod method) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, method);
	}
	
	public CholesterolReading(Patient patient, long timestamp, double value, EntryMethod method) {
		this(patient, timestamp, value, null, method);
	}

	@Override
	public String toString() {
		// The %.1f pattern rounds half up, so a value of 5.26 prints as "Chol=5.3mmol/l".
		return getShortName() + "=" + String.format("%.1f", getValue()) + getUnits();
	}

	@Override
	public int compareTo(CholesterolReading reading) {
		// Orders ascending by value; Double.compareTo also gives a total order over NaN and
		// negative zero.
		return Double.valueOf(this.getValue().doubleValue()).compareTo(Double.valueOf(reading.getValue().doubleValue()));
	}

}
