package org.galvilio.readings;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

@PersistenceCapable
public class InsulinCHOReading extends Reading {
	
	/**
	 * Changing this makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -2277397158350184321L;
	
	private static final String SHORT_NAME = "";
	private static final String LONG_NAME = "Insulin/CHO";
	private static final String UNITS = "";
	
	/**
	 * Instantiates an insulin/CHO reading.
	 * 
	 * @param patient the patient the reading belongs to
	 * 
	 * @param timestamp the timestamp of the reading
	 * 
	 * @param value the insulin/CHO value
	 * 
	 * @param metadata other information about this reading
	 * 
	 * @param entryMethod how the reading was entered
	 */
	public InsulinCHOReading(Patient patient, long timestamp, int value, String metadata, EntryMethod entryMethod){
		// The int parameter means only whole-number ratios can be recorded through these
		// constructors.
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, entryMethod);
	}

	/**
	 * Instantiates an insulin/CHO reading with no metadata.
	 * 
	 * @see InsulinCHOReading#InsulinCHOReading(Patient, long, int, String, EntryMethod)
	 */
	public InsulinCHOReading(Patient patient, long timestamp, int value, EntryMethod entryMethod){
		this(patient, timestamp, value, null, entryMethod);
	}
	
	public InsulinCHOReading(){
		// Required by JDO
	}
	
	public String toString(){
		// Unlike the insulin readings, this leaves out the timestamp and metadata and prints the
		// value unformatted through string concatenation.
		return getShortName() + "=" +getValue() + getUnits() ;
	}

	/**
	 * Lets JDO load the persistent fields before default serialization.
	 */
	private final void writeObject(ObjectOutputStream out) throws IOException {
		super.jdoPreSerialize();
		out.defaultWriteObject();
	}

}
