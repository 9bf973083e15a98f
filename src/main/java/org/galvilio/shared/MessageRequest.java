/*
 * Serializable request naming a MessageRequestType and the user it concerns; the separate id is
 * not set by the constructor and stays 0 until setID is called.
 */
package org.galvilio.shared;

import java.io.Serializable;

public class MessageRequest implements Serializable {

	private static final long serialVersionUID = 1L;
	private MessageRequestType requestType;
	private int userID;
	private int id;

	public MessageRequest(MessageRequestType requestType, int userID) {
		this.requestType = requestType;
		this.userID = userID;
	}

	public MessageRequestType getRequestType() {
		return requestType;
	}

	public int getUserID() {
		return this.userID;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}
}
