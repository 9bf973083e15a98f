package org.galvilio.readings;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

@PersistenceCapable
public class InsulinBolusDailyTotalReading extends Reading implements
		Comparable<InsulinBolusDailyTotalReading> {

	/**
	 * Changing this makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private static final String SHORT_NAME = "";
	private static final String LONG_NAME = "Insulin: Bolus Daily Total";
	private static final String UNITS = "U";

	/**
	 * Instantiates an insulin bolus daily total reading.
	 * 
	 * @param patient
	 *            the patient the reading belongs to
	 * 
	 * @param timestamp
	 *            the timestamp of the reading
	 * 
	 * @param value
	 *            the value of the reading
	 * 
	 * @param metadata
	 *            other information about the reading
	 * 
	 * @param entryMethod
	 *            how the reading was entered
	 */
	public InsulinBolusDailyTotalReading(Patient patient, long timestamp,
			double value, String metadata, EntryMethod entryMethod) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS,
				metadata, entryMethod);
	}

	
	/**
	 * Instantiates an insulin bolus daily total reading.
	 * 
	 * @param patientId
	 *            the id of the patient the reading belongs to
	 * 
	 * @param timestamp
	 *            the timestamp of the reading
	 * 
	 * @param value
	 *            the value of the reading
	 * 
	 * @param metadata
	 *            other information about the reading
	 * 
	 * @param entryMethod
	 *            how the reading was entered
	 */
	public InsulinBolusDailyTotalReading(int patientId, long timestamp,
			double value, String metadata, EntryMethod entryMethod) {
		super(patientId, timestamp, value, SHORT_NAME, LONG_NAME, UNITS,
				metadata, entryMethod);
	}

	
	/**
	 * Instantiates an insulin bolus daily total reading with no metadata.
	 * 
	 * @see InsulinBolusDailyTotalReading#InsulinBolusDailyTotalReading(Patient, long, double, String, EntryMethod)
	 */
	public InsulinBolusDailyTotalReading(Patient patient, long timestamp,
			double value, EntryMethod entryMethod) {
		// Passes null as the metadata.
		this(patient, timestamp, value, null, entryMethod);
	}

	public InsulinBolusDailyTotalReading() {
		// Required by JDO
	}

	public String toString() {
		// Prints the millisecond timestamp as date then 24-hour time in the default time zone. The
		// value is rounded to one decimal place in the default locale, so 12.34 becomes "12.3".
		// The metadata follows " - " only when it is non-empty.
		return String.format("%1$tF %1$tR", getTimestamp()) + ": "
				+ getShortName() + "=" + String.format("%.1f", getValue())
				+ getUnits()
				+ (!(getMetadata().equals("")) ? " - " + getMetadata() : "");
	}

	/**
	 * Orders by value alone, so two readings with equal totals compare as 0 whatever their
	 * timestamps. Double.compareTo puts NaN above every number and -0.0 below 0.0, and a null
	 * argument throws NullPointerException.
	 */
	public int compareTo(InsulinBolusDailyTotalReading reading) {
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
