/*
 * A hospital with its own number and name, stored with a generated id. Equality and hashing use
 * that generated id only.
 */
package org.galvilio.shared;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A hospital, known by its number.
 */
@PersistenceCapable(detachable = "true")
public class Hospital implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	private int number;

	@Persistent
	private String name;

	public Hospital(int number, String name) {
		this.number = number;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public int getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	/**
	 * The same stored hospital, as the record's hospital list selects it.
	 */
	public boolean equals(Object o) {
		// Compares only the store's id: two unsaved hospitals both have id 0 and are equal even
		// when number and name differ.
		return o instanceof Hospital && ((Hospital) o).id == id;
	}

	public int hashCode() {
		// Consistent with equals, since both use id alone.
		return id;
	}

	public String toString() {
		return name;
	}
}
