/*
 * An insulin pump a patient starts using on a given date, with manufacturer, model, insulin,
 * infusion set and serial number. It links to the patient only by id. Every descriptive field
 * carries an update key and its getter's name as a string; start date, insulin and infusion set
 * also name a setter, while manufacturer, model and serial number can only be set by the
 * constructor.
 */
package org.galvilio.shared;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.galvilio.shared.fields.Accessor;
import org.galvilio.shared.fields.InsulinPumpFields;
import org.galvilio.shared.fields.InsulinPumpUpdateKey;
import org.galvilio.shared.fields.Mutator;

/**
 * An insulin pump a patient uses from its start date.
 */
@PersistenceCapable(detachable = "true")
public class InsulinPump implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	private int patientID;

	/**
	 * Mapped to a DATETIME column through JDBC TIMESTAMP, so the time of day is kept with the
	 * date.
	 */
	@InsulinPumpUpdateKey(InsulinPumpFields.START_DATE)
	@Accessor("getStartDate")
	@Mutator("setStartDate")
	@Persistent
	@Column(jdbcType = "TIMESTAMP", sqlType = "DATETIME")
	private Date startDate;

	@InsulinPumpUpdateKey(InsulinPumpFields.MANUFACTURER)
	@Accessor("getManufacturer")
	@Persistent
	private String manufacturer;

	@InsulinPumpUpdateKey(InsulinPumpFields.MODEL)
	@Accessor("getModel")
	@Persistent
	private String model;

	/**
	 * Has a setter, unlike manufacturer and model, so it may change over the pump's life.
	 */
	@InsulinPumpUpdateKey(InsulinPumpFields.INSULIN)
	@Accessor("getInsulin")
	@Mutator("setInsulin")
	@Persistent
	private String insulin;

	@InsulinPumpUpdateKey(InsulinPumpFields.INFUSION_SET)
	@Accessor("getInfusionSet")
	@Mutator("setInfusionSet")
	@Persistent
	private String infusionSet;

	@InsulinPumpUpdateKey(InsulinPumpFields.SERIAL_NUMBER)
	@Accessor("getSerialNumber")
	@Persistent
	private String serialNumber;

	/**
	 * The Date is kept as passed, so a caller that later changes that Date object changes this
	 * pump's start date.
	 */
	public InsulinPump(int patientID, Date startDate, String manufacturer, String model, String insulin, String infusionSet,
			String serialNumber) {
		this.patientID = patientID;
		this.startDate = startDate;
		this.manufacturer = manufacturer;
		this.model = model;
		this.insulin = insulin;
		this.infusionSet = infusionSet;
		this.serialNumber = serialNumber;
	}

	public int getID() {
		return id;
	}

	/**
	 * Lets the pump be assigned to another patient id; no check is made that the id exists.
	 */
	public void setPatientID(int patientID) {
		this.patientID = patientID;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		// Same as the constructor: the given Date object is stored as it is.
		this.startDate = startDate;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getInsulin() {
		return insulin;
	}

	public void setInsulin(String insulin) {
		this.insulin = insulin;
	}

	public String getInfusionSet() {
		return infusionSet;
	}

	public void setInfusionSet(String infusionSet) {
		this.infusionSet = infusionSet;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String toString() {
		// Prints only the identifying parts, e.g. "Acme P1 (SN7)"; insulin and infusion set are
		// left out.
		return manufacturer + " " + model + " (" + serialNumber + ")";
	}
}
