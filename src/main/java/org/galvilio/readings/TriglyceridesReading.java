/*
 * Holds a triglyceride level in mmol/l as a persistable double reading for a patient. It applies
 * no range check on the value, has a short text form and orders by value.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

@PersistenceCapable
public class TriglyceridesReading extends Reading<Double> implements Comparable<TriglyceridesReading> {

	private static final long serialVersionUID = -4096985399997373044L;

	final private static String SHORT_NAME = "Trigs", LONG_NAME = "Triglycerides", UNITS = "mmol/l";

	public TriglyceridesReading(Patient patient, long timestamp, double value, String metadata, EntryMethod method) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, method);
	}

	public TriglyceridesReading(Patient patient, long timestamp, double value, EntryMethod method) {
		this(patient, timestamp, value, null, method);
	}

	@Override
	public String toString() {
		// Rounds to one decimal in the default locale, so 1.26 prints as 'Trigs=1.3mmol/l'.
		return
			getShortName()+"="+
			String.format("%.1f", getValue())+getUnits();
	}

	@Override
	public int compareTo(TriglyceridesReading reading) {
		// Double.compareTo places NaN above every number.
		return Double.valueOf(getValue()).compareTo(reading.getValue());
	}

}
