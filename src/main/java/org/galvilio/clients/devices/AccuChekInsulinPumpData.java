/*
 * Holds one insulin pump download: the pump's name, serial number and clock, its rest use days, a
 * check string, its named profiles, and lists of basal and bolus readings, events, and basal and
 * bolus daily totals. The add methods append in call order, with no removal of duplicates. The
 * getters return the live collections, so a caller can change the stored data. The active profile
 * is kept as a name and looked up in the profiles map each time it is requested.
 */
package org.galvilio.clients.devices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.galvilio.readings.InsulinBasalDailyTotalReading;
import org.galvilio.readings.InsulinBasalReading;
import org.galvilio.readings.InsulinBolusDailyTotalReading;
import org.galvilio.readings.InsulinBolusReading;
import org.galvilio.shared.Persistable;

public class AccuChekInsulinPumpData implements Persistable, Serializable {
	private static final long serialVersionUID = 1L;
	
	private String pumpName, pumpSerialNumber;
	private Date pumpDateTime;
	private int restUseDays;
	private String check;
	private String activeProfile;
	/**
	 * Keyed by the name given to addProfile, which can differ from the profile's own getName.
	 * Adding a name that is already present replaces the earlier profile.
	 */
	private HashMap<String, AccuChekInsulinProfile> profiles = new HashMap<String, AccuChekInsulinProfile>();		
	private ArrayList<InsulinBasalReading> basalReadings = new ArrayList<InsulinBasalReading>();
	private ArrayList<InsulinBolusReading> bolusReadings = new ArrayList<InsulinBolusReading>();
	private ArrayList<AccuChekInsulinPumpEvent> events = new ArrayList<AccuChekInsulinPumpEvent>();
	private ArrayList<InsulinBasalDailyTotalReading> basalDailyTotals = new ArrayList<InsulinBasalDailyTotalReading>();
	private ArrayList<InsulinBolusDailyTotalReading> bolusDailyTotals = new ArrayList<InsulinBolusDailyTotalReading>();

	public AccuChekInsulinPumpData(String pumpName, String pumpSerialNumber, Date pumpDateTime,
			int restUseDays,String activeProfile) {
		this.pumpName = pumpName;
		this.pumpSerialNumber = pumpSerialNumber;
		this.pumpDateTime = pumpDateTime;
		this.restUseDays = restUseDays;
		this.activeProfile=activeProfile;
	}
	
	public String getPumpName() {
		return pumpName;
	}

	public String getPumpSerialNumber() {
		return pumpSerialNumber;
	}

	public Date getPumpDateTime() {
		return pumpDateTime;
	}

	public int getRestUseDays() {
		return restUseDays;
	}
	
	/**
	 * Returns null when no profile was added under the active profile name, so addProfile must be
	 * called before this lookup finds one.
	 */
	public AccuChekInsulinProfile getActiveProfile() {
		return profiles.get(this.activeProfile);
	}
	
	public HashMap<String, AccuChekInsulinProfile> getProfiles() {
		return profiles;
	}
	
	/**
	 * Profiles can be added after construction, so the active profile name can refer to one that
	 * is not added yet.
	 */
	public void addProfile(String name,AccuChekInsulinProfile profile) {
		profiles.put(name, profile);
	}
	
	public ArrayList<InsulinBasalReading> getBasalReadings() {
		return basalReadings;
	}
	
	public void addBasalReading(InsulinBasalReading r) {
		basalReadings.add(r);
	}
		
	public ArrayList<InsulinBolusReading> getBolusReadings() {
		return bolusReadings;
	}
	
	public void addBolusReading(InsulinBolusReading r) {
		bolusReadings.add(r);
	}

	public ArrayList<AccuChekInsulinPumpEvent> getEvents() {
		return events;
	}
	
	public void addEvent(AccuChekInsulinPumpEvent e) {
		events.add(e);
	}

	public ArrayList<InsulinBasalDailyTotalReading> getBasalDailyTotals() {
		return basalDailyTotals;
	}
	
	public void addBasalDailyTotal(InsulinBasalDailyTotalReading r) {
		basalDailyTotals.add(r);
	}
	
	/**
	 * Replaces the list object itself, so later addBasalDailyTotal calls append to the caller's
	 * list.
	 */
	public void setBasalDailyTotals(ArrayList<InsulinBasalDailyTotalReading> basalDailyTotals) {
		this.basalDailyTotals = basalDailyTotals;
	}

	public ArrayList<InsulinBolusDailyTotalReading> getBolusDailyTotals() {
		return bolusDailyTotals;
	}

	public void addBolusDailyTotal(InsulinBolusDailyTotalReading r) {
		bolusDailyTotals.add(r);
	}
	
	public String getCheck() {
		return check;
	}

	/**
	 * check is the only header value that can be changed after construction.
	 */
	public void setCheck(String check) {
		this.check = check;
	}
}
