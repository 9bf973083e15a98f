/*
 * Defines a persistable LDL cholesterol reading in mmol/l. Its constructors pass a fixed short
 * name, long name and units to the Reading superclass, and readings are ordered by their numeric
 * value.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

@PersistenceCapable(detachable = "true")
public class LDLReading extends Reading implements Comparable<LDLReading> {

	private static final long serialVersionUID = 8963569490327059772L;
	
	private static final String SHORT_NAME = "LDL";
	private static final String LONG_NAME = "Low Density Lipoprotein";
	private static final String UNITS = "mmol/l";

	public LDLReading() {
		// Default constructor for JDO
	}

	public LDLReading(Patient patient, long timestamp, double value, String metadata, EntryMethod entryMethod) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, entryMethod);
	}

	public LDLReading(Patient patient, long timestamp, double value, EntryMethod entryMethod) {
		this(patient, timestamp, value, null, entryMethod);
	}

	@Override
	public String toString() {
		// Rounds to one decimal using the default locale, and puts no space before the units, so
		// 3.46 prints as "LDL=3.5mmol/l".
		return getShortName() + "=" + String.format("%.1f", getValue()) + getUnits();
	}

	@Override
	public int compareTo(LDLReading reading) {
		// Orders by value alone, so two readings of equal value compare as 0 whatever their
		// patient or time.
		return Double.valueOf(getValue().doubleValue()).compareTo(Double.valueOf(reading.getValue().doubleValue()));
	}

}
