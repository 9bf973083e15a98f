/*
 * A monitoring service identified by its code, with a display name, a frequency text and an
 * integer price. Equality and hashing use the code alone, so two services with the same code are
 * the same service.
 */
package org.galvilio.shared;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A monitoring service a patient is on, e.g. ("ST3", "Hospital Diabetes Monitoring Service",
 * "Monthly", 1000).
 */
@PersistenceCapable(detachable = "true")
public class Service implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	private String code;

	@Persistent
	private String name;

	@Persistent
	private String frequency;

	/**
	 * An int with no unit given in this class.
	 */
	@Persistent
	private int price;

	public Service(String code, String name, String frequency, int price) {
		this.code = code;
		this.name = name;
		this.frequency = frequency;
		this.price = price;
	}

	public int getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * Two services are equal when their codes are equal.
	 */
	public boolean equals(Object o) {
		// A service with a null code equals nothing, not even itself, so it cannot be found by
		// equals in a list or set.
		return o instanceof Service && code != null && code.equals(((Service) o).code);
	}

	public int hashCode() {
		// Null code hashes to 0; two services with equal codes always hash alike, matching equals.
		return code == null ? 0 : code.hashCode();
	}

	public String toString() {
		return name;
	}
}
