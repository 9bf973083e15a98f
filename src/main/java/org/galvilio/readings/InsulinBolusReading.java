package org.galvilio.readings;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.galvilio.shared.InsulinType;
import org.galvilio.shared.Patient;

@PersistenceCapable
public class InsulinBolusReading extends Reading implements
		Comparable<InsulinBolusReading> {
	/**
	 * For bolusType and insulinPumpID
	 */
	public static final int NOT_KNOWN = -1;

	/**
	 * Changing this makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private static final String SHORT_NAME = "";
	private static final String LONG_NAME = "Insulin: Bolus";
	private static final String UNITS = "U";

	/**
	 * Stored as given with no range check; NOT_KNOWN (-1) marks an unknown bolus type.
	 */
	@Persistent
	private int bolusType;

	/**
	 * Any int is accepted, as for bolusType; NOT_KNOWN (-1) means the pump is unknown.
	 */
	@Persistent
	private int insulinPumpID;

	/**
	 * Holds null when the constructor or setter is given null, and toString then prints "null".
	 */
	@Persistent
	private InsulinType insulinType;

	/**
	 * Instantiates an insulin bolus reading.
	 * 
	 * @param patient
	 *            the patient the reading belongs to
	 * 
	 * @param timestamp
	 *            the timestamp of the reading
	 * 
	 * @param value
	 *            the insulin units of the bolus
	 * 
	 * @param metadata
	 *            other information about this reading
	 * 
	 * @param entryMethod
	 *            how the reading was entered
	 * 
	 * @param bolusType
	 *            the bolus type
	 * 
	 * @param insulinPumpID
	 *            the id of the insulin pump
	 * 
	 * @param insulinType
	 *            the insulin type
	 */
	public InsulinBolusReading(Patient patient, long timestamp, double value,
			String metadata, EntryMethod entryMethod, int bolusType,
			int insulinPumpID, InsulinType insulinType) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS,
				metadata, entryMethod);
		this.insulinPumpID = NOT_KNOWN;
		this.insulinType = InsulinType.UNKNOWN;
		setBolusType(bolusType);
		setInsulinPumpID(insulinPumpID);
		setInsulinType(insulinType);
	}

	/**
	 * Instantiates an insulin bolus reading with no metadata.
	 * 
	 * @see InsulinBolusReading#InsulinBolusReading(Patient, long, double, String, EntryMethod, int, int, InsulinType)
	 */
	public InsulinBolusReading(Patient patient, long timestamp, double value,
			EntryMethod entryMethod, int bolusType, int insulinPumpID,
			InsulinType insulinType) {
		// Passes null as the metadata.
		this(patient, timestamp, value, null, entryMethod, bolusType,
				insulinPumpID, insulinType);
	}

	public InsulinBolusReading() {
		// Required by JDO
	}

	public int getInsulinPumpID() {
		return insulinPumpID;
	}

	public void setInsulinPumpID(int insulinPumpID) {

		this.insulinPumpID = insulinPumpID;
	}

	public int getBolusType() {

		return bolusType;
	}

	public void setBolusType(int bolusType) {

		this.bolusType = bolusType;
	}

	public InsulinType getInsulinType() {
		return insulinType;
	}

	public void setInsulinType(InsulinType insulinType) {
		this.insulinType = insulinType;
	}

	public String toString() {
		// Same layout as the daily total reading, plus bolusType and insulinType; insulinPumpID is
		// not printed.
		return String.format("%1$tF %1$tR", getTimestamp()) + ": "
				+ getShortName() + "=" + String.format("%.1f", getValue())
				+ getUnits() + " bolusType=" + bolusType + " insulinType="
				+ insulinType + (!(getMetadata().equals("")) ? " - " + getMetadata() : "");
	}

	/**
	 * Orders by insulin units alone, so boluses of equal size compare as 0 even when their type,
	 * pump or time differ.
	 */
	public int compareTo(InsulinBolusReading reading) {
		Double thisValue = getValue().doubleValue();
		Double paramValue = reading.getValue().doubleValue();
		return thisValue.compareTo(paramValue);
	}

	/**
	 * Lets JDO load the persistent fields before default serialization.
	 */
	private final void writeObject(ObjectOutputStream out) throws IOException {
		super.jdoPreSerialize();
		out.defaultWriteObject();
	}

}
