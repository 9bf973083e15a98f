package org.galvilio.shared.datarequests;

/**
 * 
 * The known types from which individual request types are derived.
 * 
 *
 */
public enum DataRequestType {
	/**
	 * Values that subclasses of DataRequest return from getType.
	 */
	LATEST_BLOOD_GLUCOSE_READING, LATEST_BLOOD_GLUCOSE_PROFILE, AVG_BLOOD_GLUCOSE,
	CURRENT_GLUCOSE_METER, CURRENT_INSULIN_PUMP
}
