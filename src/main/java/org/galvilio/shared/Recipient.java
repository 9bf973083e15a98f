/*
 * Addresses one message target: a type plus an id that is read as a user id or a group id
 * depending on that type. Stored with its own generated id.
 */
package org.galvilio.shared;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * One addressee of a message: a user id, or a group id (see RecipientType).
 */
@PersistenceCapable(detachable = "true")
public class Recipient implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	private RecipientType recipientType;

	/**
	 * Its meaning depends on recipientType: a user's id for USER, a group's id for the group
	 * types.
	 */
	@Persistent
	private int recipientID;

	public Recipient(RecipientType recipientType, int recipientID) {
		this.recipientType = recipientType;
		this.recipientID = recipientID;
	}

	public RecipientType getRecipientType() {
		return recipientType;
	}

	public int getRecipientID() {
		return recipientID;
	}

	public String toString() {
		// The enum name, a colon and the id, e.g. "GROUP:7".
		return recipientType + ":" + recipientID;
	}
}
