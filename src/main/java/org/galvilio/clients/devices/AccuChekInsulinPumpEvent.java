/*
 * Holds one pump event, a timestamp with short and long text, all set in the constructor with no
 * setters. The Date is stored and returned as the same object.
 */
package org.galvilio.clients.devices;

import java.io.Serializable;
import java.util.Date;

import org.galvilio.shared.Persistable;

public class AccuChekInsulinPumpEvent implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	private Date dateTime;
	private String shortInfo;
	private String description;

	public AccuChekInsulinPumpEvent(Date dateTime, String shortInfo,
			String description) {
		this.dateTime = dateTime;
		this.shortInfo = shortInfo;
		this.description = description;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public String getShortInfo() {
		return shortInfo;
	}

	public String getDescription() {
		return description;
	}
}
