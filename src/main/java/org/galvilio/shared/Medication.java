/*
 * One named medication with dosage and frequency, all kept as free text. Its string form is what
 * lists display.
 */
package org.galvilio.shared;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * One medication of a patient; toString is the text lists show.
 */
@PersistenceCapable(detachable = "true")
public class Medication implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	private String name;

	@Persistent
	private String dosage;

	@Persistent
	private String frequency;

	public Medication(String name, String dosage, String frequency) {
		this.name = name;
		this.dosage = dosage;
		this.frequency = frequency;
	}

	/**
	 * For example "Lipitor 10 (Twice Daily)".
	 */
	public String toString() {
		// Each null part shows as "null", e.g. a null frequency gives "Lipitor 10 (null)".
		return name + " " + dosage + " (" + frequency + ")";
	}
}
