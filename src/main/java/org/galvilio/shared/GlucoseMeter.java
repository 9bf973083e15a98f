/*
 * Describes a patient's glucose meter by manufacturer, model and serial number, linked to the
 * patient only by id. Each descriptive field carries an update key and the name of its getter;
 * none has a setter, so those three values are fixed after construction.
 */
package org.galvilio.shared;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.galvilio.shared.fields.Accessor;
import org.galvilio.shared.fields.GlucoseMeterFields;
import org.galvilio.shared.fields.GlucoseMeterUpdateKey;

/**
 * A blood glucose meter a patient uses.
 */
@PersistenceCapable(detachable = "true")
public class GlucoseMeter implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	private int patientID;

	/**
	 * The Accessor string names the getter below as plain text; renaming getManufacturer does not
	 * update it.
	 */
	@GlucoseMeterUpdateKey(GlucoseMeterFields.MANUFACTURER)
	@Accessor("getManufacturer")
	@Persistent
	private String manufacturer;

	@GlucoseMeterUpdateKey(GlucoseMeterFields.MODEL)
	@Accessor("getModel")
	@Persistent
	private String model;

	@GlucoseMeterUpdateKey(GlucoseMeterFields.SERIAL_NUMBER)
	@Accessor("getSerialNumber")
	@Persistent
	private String serialNumber;

	/**
	 * Takes the patient id directly, so it can be built before a Patient object is at hand.
	 */
	public GlucoseMeter(int patientID, String manufacturer, String model, String serialNumber) {
		this.patientID = patientID;
		this.manufacturer = manufacturer;
		this.model = model;
		this.serialNumber = serialNumber;
	}

	public int getID() {
		return id;
	}

	/**
	 * The only setter: the meter can be moved to another patient, but its description cannot
	 * change.
	 */
	public void setPatientID(int patientID) {
		this.patientID = patientID;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String toString() {
		// Example: "Acme X2 (12345)"; a null part prints as "null".
		return manufacturer + " " + model + " (" + serialNumber + ")";
	}
}
