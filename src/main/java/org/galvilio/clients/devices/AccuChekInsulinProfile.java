/*
 * Holds one named insulin pump profile: its name, whether it is active, a daily unit total and a
 * map from Integer slots to Double amounts. The map passed in is stored and returned as the same
 * object, so a caller's later changes show through. It is Serializable so it can be persisted with
 * the pump data.
 */
package org.galvilio.clients.devices;

import java.io.Serializable;
import java.util.HashMap;

import org.galvilio.shared.Persistable;

public class AccuChekInsulinProfile implements Persistable, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String name;
	private boolean active;
	private double iuDay;
	private HashMap<Integer, Double> timeslots;

	public AccuChekInsulinProfile(String name, boolean active, double iuDay, HashMap<Integer, Double> timeslots) {
		this.name = name;
		this.active = active;
		this.iuDay = iuDay;
		this.timeslots = timeslots;
	}
	
	public String getName() {
		return this.name;
	}

	public boolean isActive() {
		return this.active;
	}
	
	public double getIuDay() {
		return iuDay;
	}

	public HashMap<Integer, Double> getTimeslots() {
		return timeslots;
	}
}
