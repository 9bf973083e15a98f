/*
 * Base for devices, holding the patient and a single listener; adding another listener replaces
 * the previous one.
 */
package org.galvilio.clients.devices;

import org.galvilio.shared.Patient;

public abstract class MedicalDevice {
	
	protected DeviceListener dl;
	protected Patient patient;

	public abstract String getDeviceName();
	
	public void addDeviceListener(DeviceListener dl) {
		this.dl = dl;
	}

}
