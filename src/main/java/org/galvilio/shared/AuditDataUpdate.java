/*
 * Persistable, detachable audit record holding an object id, a field label, and old and new string
 * values. The four-argument constructor fills them all through setters; only the object id has a
 * public setter.
 */
package org.galvilio.shared;

import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.galvilio.shared.fields.Fields;

@PersistenceCapable(detachable = "true")
public class AuditDataUpdate extends AuditData {
	
	@Persistent
	private int objectID;
		
	@Persistent
	private String field;
	
	@Persistent
	private String oldValue;
	
	@Persistent
	private String newValue;
	
	/**
	 * No-argument constructor that leaves every field at its default.
	 */
	public AuditDataUpdate() {
	}
	
	public int getObjectID() {
		return objectID;
	}

	public void setObjectID(int objectID) {
		this.objectID = objectID;
	}

	public String getField() {
		return field;
	}

	/**
	 * Stores the Fields value's class simple name, a dot, then its toString; a value of class
	 * UserField printing as EMAIL becomes "UserField.EMAIL", and null stays null.
	 */
	private void setField(Fields field) {
		this.field = field != null ? field.getClass().getSimpleName() + "." + field.toString() : null;
	}

	public String getOldValue() {
		return oldValue;
	}

	private void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	private void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	
	public AuditDataUpdate(int objectID, Fields field, String oldValue,	String newValue) {
		this.setObjectID(objectID);
		this.setField(field);
		this.setOldValue(oldValue);
		this.setNewValue(newValue);
	}
}
