/*
 * Models a carbohydrate amount in grams as a reading. It passes the value to the parent with no
 * checks or clamping and prints the short name, value and units run together.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

@PersistenceCapable
public class CarbohydrateReading extends Reading {

	private static final long serialVersionUID = 1L;

	private static final String SHORT_NAME = "CHO";
	private static final String LONG_NAME = "Carbohydrate";
	private static final String UNITS = "g";
	
	public CarbohydrateReading(Patient patient, long timestamp, double value, String metadata, EntryMethod method) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, method);
	}
	
	public CarbohydrateReading(Patient patient, long timestamp, double value, EntryMethod method) {
		// Leaves the metadata null.
		this(patient, timestamp, value, null, method);
	}

	@Override
	public String toString() {
		return getShortName() + "=" + getValue() + getUnits();
	}

}
