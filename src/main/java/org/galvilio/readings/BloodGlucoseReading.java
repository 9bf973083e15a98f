/*
 * Models a blood glucose reading in mmol/l, clamping the stored value into the LO to HI range at
 * construction. Because of that clamping, out-of-range readings can later be recognised by exact
 * equality and printed as "HI" or "LO". Readings sort by value and carry the ID of the meter that
 * took them.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.galvilio.shared.Patient;

@PersistenceCapable
public class BloodGlucoseReading extends Reading implements Comparable<BloodGlucoseReading> {

	private static final long serialVersionUID = 5248184626180451903L;

	private static final String SHORT_NAME = "bG";
	private static final String LONG_NAME = "Blood Glucose";
	private static final String UNITS = "mmol/l";
	
	public static final double HI = 33.4;
	public static final double LO = 0.5;
	public static final int NOT_KNOWN = -1;
	
	@Persistent
	private int glucoseMeterID;

	public BloodGlucoseReading(Patient patient, long timestamp, double value, String metadata, EntryMethod method, int glucoseMeterID) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, method);

		this.glucoseMeterID = NOT_KNOWN;

		// Zero passes this check and is then clamped to LO. The parent has already stored the raw
		// value, so each branch below overwrites it: 33.35 exceeds about 33.3 and becomes 33.4,
		// and 0.55 falls below about 0.6 and becomes 0.5.
		if (value < 0) {
			throw new IllegalArgumentException("bG must be greater than 0. value=" + value);
		} else if (value > (HI - 0.1)) {
			this.value = HI;
		} else if (value < (LO + 0.1)) {
			this.value = LO;
		}
		this.glucoseMeterID = glucoseMeterID;
	}
	
	public BloodGlucoseReading(Patient patient, long timestamp, double value, EntryMethod method, int glucoseMeterID) {
		this(patient, timestamp, value, null, method, glucoseMeterID);
	}
	
	public boolean isHigh() {
		// Exact equality works because the constructor stores HI itself for any high input.
		return getValue().doubleValue() == HI;
	}
	
	public boolean isLow() {
		return getValue().doubleValue() == LO;
	}

	public String getValueAsString() {
		if (isHigh()) {
			return "HI";
		} else if (isLow()) {
			return "LO";
		}
		return String.format("%.1f", getValue().doubleValue());
	}

	public int getGlucoseMeterID() {
		return this.glucoseMeterID;
	}

	public void setGlucoseMeterID(int glucoseMeterID) {
		this.glucoseMeterID = glucoseMeterID;
	}

	@Override
	public String toString() {
		// Gives the date and hour:minute of the timestamp, then text such as "bG=5.4mmol/l",
		// appending " - " and the metadata only when the metadata is not empty.
		return String.format("%1$tF %1$tR", getTimestamp()) + ": " + getShortName() + "=" + getValueAsString() + getUnits() + (!getMetadata().equals("") ? " - " + getMetadata() : "");
	}

	@Override
	public int compareTo(BloodGlucoseReading reading) {
		// Sorts ascending by value, so all clamped HI readings tie with one another.
		return Double.valueOf(this.getValue().doubleValue()).compareTo(Double.valueOf(reading.getValue().doubleValue()));
	}
}
