package org.galvilio.shared;

import java.io.Serializable;
import java.util.ArrayList;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A group of users (a trial, a practice); users join groups through UserGroup rows.
 */
@PersistenceCapable(detachable = "true")
public class Group implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	private String name;

	/**
	 * Short code put in front of the patient ids of the group, e.g. "BD".
	 */
	@Persistent
	private String shortCode;

	/**
	 * Neither value is checked; the id is assigned on first store.
	 */
	public Group(String name, String shortCode) {
		this.name = name;
		this.shortCode = shortCode;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortCode() {
		return shortCode;
	}

	/**
	 * The ids of the groups in list order; a null list gives an empty array.
	 */
	public static int[] getIDsAsArray(ArrayList<Group> groups) {
		// A null element in the list throws when its id is read.
		int[] ids = new int[groups == null ? 0 : groups.size()];
		for (int i = 0; i < ids.length; i++) {
			// Groups not yet stored have id 0, so unsaved groups all give 0.
			ids[i] = groups.get(i).getId();
		}
		return ids;
	}

	public String toString() {
		return name;
	}
}
