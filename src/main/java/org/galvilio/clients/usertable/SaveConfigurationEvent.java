/*
 * An event object that carries a list of table configurations, with the component that raised it
 * as its source. The list reference is stored and returned as given, so changes made through
 * either side show on both.
 */
package org.galvilio.clients.usertable;

import java.util.ArrayList;
import java.util.EventObject;

/**
 * Carries the whole list of table configurations to be saved.
 */
public class SaveConfigurationEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private ArrayList<UserTableConfiguration> configurations;

	public SaveConfigurationEvent(Object source, ArrayList<UserTableConfiguration> configurations) {
		super(source);
		this.configurations = configurations;
	}

	public ArrayList<UserTableConfiguration> getConfigurations() {
		return configurations;
	}
}
