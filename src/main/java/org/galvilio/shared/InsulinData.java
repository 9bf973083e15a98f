package org.galvilio.shared;

import java.util.ArrayList;

import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.readings.InsulinBasalReading;
import org.galvilio.readings.InsulinBolusReading;

/**
 * Insulin readings and blood glucose readings over a period.
 */
public class InsulinData {

	/** Insulin basal readings. */
	private ArrayList<InsulinBasalReading> basalReadings;
	/** Insulin bolus readings. */
	private ArrayList<InsulinBolusReading> bolusReadings;
	/** Blood glucose readings. */
	private ArrayList<BloodGlucoseReading> bloodGlucoseReadings;
	/** List of blood glucose profiles. */
	private ArrayList<BloodGlucoseProfile> bloodGlucoseProfiles;
	/** Period covered by the data. */
	private int period = 0;

	/**
	 * Only the period is set here; every reading and profile list stays null until its setter is
	 * called.
	 */
	public InsulinData(int period) {
		this.period = period;
	}

	/**
	 * @return the basalReadings
	 */
	public ArrayList<InsulinBasalReading> getBasalReadings() {
		// May return null if setBasalReadings was never called; the list is returned as is, so
		// callers share it.
		return basalReadings;
	}

	/**
	 * @param basalReadings
	 *            the basalReadings to set
	 */
	public void setBasalReadings(
			ArrayList<InsulinBasalReading> basalReadings) {
		// Stores the given list itself, so later changes by the caller show through this object.
		this.basalReadings = basalReadings;
	}

	/**
	 * @return the bolusReadings
	 */
	public ArrayList<InsulinBolusReading> getBolusReadings() {
		return bolusReadings;
	}

	/**
	 * @param bolusReadings
	 *            the bolusReadings to set
	 */
	public void setBolusReadings(
			ArrayList<InsulinBolusReading> bolusReadings) {
		this.bolusReadings = bolusReadings;
	}

	/**
	 * @return the bloodGlucoseReadings
	 */
	public ArrayList<BloodGlucoseReading> getBloodGlucoseReadings() {
		return bloodGlucoseReadings;
	}

	/**
	 * @param bloodGlucoseReadings
	 *            the bloodGlucoseReadings to set
	 */
	public void setBloodGlucoseReadings(
			ArrayList<BloodGlucoseReading> bloodGlucoseReadings) {
		this.bloodGlucoseReadings = bloodGlucoseReadings;
	}
	
	/**
	 * @return the bloodGlucoseProfiles
	 */
	public ArrayList<BloodGlucoseProfile> getBloodGlucoseProfiles() {
		// May return null when no profiles have been set.
		return bloodGlucoseProfiles;
	}

	/**
	 * @param bloodGlucoseProfiles
	 *            the bloodGlucoseProfiles to set
	 */
	public void setBloodGlucoseProfiles(
			ArrayList<BloodGlucoseProfile> bloodGlucoseProfiles) {
		this.bloodGlucoseProfiles = bloodGlucoseProfiles;
	}

	/**
	 * @return the period
	 */
	public int getPeriod() {
		// Fixed at construction; there is no setter, so a new object is needed for another period.
		return period;
	}
}
