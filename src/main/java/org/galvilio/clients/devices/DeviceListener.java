/*
 * Receives each reading a device delivers, one call per reading.
 */
package org.galvilio.clients.devices;

import java.util.EventListener;

import org.galvilio.readings.Reading;

public interface DeviceListener extends EventListener {
	public void readingReceived(Reading reading);
}
