package org.galvilio.clients.usertable;

/**
 * Told when the user saves the table configurations.
 */
public interface SaveConfigurationListener {

	/**
	 * Receives the whole list each time, not only the changed entries.
	 */
	public void saveConfiguration(SaveConfigurationEvent e);
}
