/*
 * Describes a user-table request as a serialisable pair: an ordered array of columns and the User
 * subclass whose rows are wanted. RequestColumn ties each column to the reading class behind its
 * values, or to null for other columns. The class has no setters, so both values are set once in
 * the constructor.
 */
package org.galvilio.shared;

import java.io.Serializable;

import org.galvilio.readings.ACRReading;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.readings.CholesterolReading;
import org.galvilio.readings.CreatinineReading;
import org.galvilio.readings.HDLReading;
import org.galvilio.readings.HbA1cReading;
import org.galvilio.readings.HeightReading;
import org.galvilio.readings.LDLReading;
import org.galvilio.readings.TriglyceridesReading;
import org.galvilio.readings.WeightReading;

@SuppressWarnings("serial")
public class UserTableRequest implements Serializable {

	public enum RequestColumn {
		
		ID(null),
		SURNAME(null),
		FORENAME(null),
		
		ADDRESS(null),
		POSTCODE(null),
		TELEPHONE(null),
		
		DATE_OF_BIRTH(null),
		OTHER_REF(null),
		
		/**
		 * LATEST_BGL uses the same BloodGlucoseReading class as BLOOD_GLUCOSE, so type() alone
		 * cannot tell those two columns apart.
		 */
		WEIGHT(WeightReading.class),
		HEIGHT(HeightReading.class),
		HBA1C(HbA1cReading.class),
		CREATININE(CreatinineReading.class),
		ACR(ACRReading.class),
		TRIGS(TriglyceridesReading.class),
		CHOL(CholesterolReading.class),
		LDL(LDLReading.class),
		HDL(HDLReading.class),
		BLOOD_GLUCOSE(BloodGlucoseReading.class),
		
		AVG_BG_READINGS(null),		
		LAST_DATA_UPDATE_TIME(null),
		LATEST_BGL(BloodGlucoseReading.class),
		BGL_TARGET(null),
		CONNECTED(null),
		UNREAD_MESSAGES(null),
		UNREAD_PATIENT_MESSAGES(null),
		OLDEST_UNREAD_MESSAGE_DATE(null),
		OLDEST_UNREAD_PATIENT_MESSAGE_DATE(null),
		
		PING_DELAY(null),
		BYTES_TX(null),
		BYTES_RX(null),
		UPTIME(null),
		IP_ADDRESS(null),
		CONNECTION_STATUS(null),
		
		LAST_TX_TIME(null),
		LAST_TX_COMMAND(null),
		LAST_RX_TIME(null),
		LAST_RX_COMMAND(null),
		
		LAST_LOGIN_DATE(null),
		LAST_LOGIN_FROM(null),
		LAST_LOGOFF_DATE(null);
		
		
		private final Class type;
		
		RequestColumn(Class type) {
			this.type = type;
		}
		
		/**
		 * Returns null for non-reading columns such as ID or PING_DELAY, so callers must check for
		 * null before using it.
		 */
		public Class type() {
			return type;
		}
	}

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stored as given without copying, so later changes to the caller's array show through
	 * getRequestColumns and toString.
	 */
	private RequestColumn[] requestColumns;
	private Class<? extends User> userClass;
	
	public UserTableRequest(RequestColumn[] requestColumns, Class<? extends User> userClass) {
		this.requestColumns = requestColumns;
		this.userClass = userClass;
	}
	
	public RequestColumn[] getRequestColumns() {
		return requestColumns;
	}
	
	public Class<? extends User> getUserClass() {
		return userClass;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("UserTableRequest: ");
		// Each column is followed by a comma, leaving a trailing one: {ID, SURNAME} gives
		// "UserTableRequest: ID,SURNAME,". An empty array yields only the prefix, and a null array
		// throws NullPointerException.
		for (RequestColumn column : requestColumns)
			builder.append(column + ",");
		return builder.toString();
	}
}
