/*
 * Holds a titled note written about a patient on a given date. Both patient and author are reduced
 * to their ids when the note is built, so the objects themselves are not stored with it.
 */
package org.galvilio.shared;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A note a practitioner writes on a patient's record; only the ids of patient and author are
 * stored.
 */
@PersistenceCapable(detachable = "true")
public class ClinicalNote implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	private int patientID;

	/**
	 * A millisecond time supplied by the caller, not taken from the clock.
	 */
	@Persistent
	private long date;

	@Persistent
	private int authorID;

	@Persistent
	private String title;

	@Persistent
	private String note;

	public ClinicalNote(Patient patient, long date, Practitioner author, String title, String note) {
		// Both patient and author must be non-null; their ids are read at this point, so later id
		// changes are not reflected.
		this.patientID = patient.getId();
		this.date = date;
		this.authorID = author.getId();
		this.title = title;
		this.note = note;
	}

	public long getDate() {
		return date;
	}

	public String getNote() {
		return note;
	}

	public String toString() {
		return "[ClinicalNote: patient " + patientID + ", author " + authorID + "] " + note;
	}
}
