package org.galvilio.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import javax.jdo.annotations.Element;
import javax.jdo.annotations.FetchGroup;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A text message between a patient and practitioners, addressed to one or more recipients.
 */
@PersistenceCapable(detachable = "true")
@FetchGroup(name = "messageRecipients", members = { @Persistent(name = "recipients") })
public class PatientMessage implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	@Element(dependent = "true")
	private ArrayList<Recipient> recipients;

	@Persistent
	private long timestamp;

	@Persistent
	private int sendersID;

	@Persistent
	private String sendersName;

	@Persistent
	private String note;

	@Persistent
	private boolean read;

	@Persistent
	private boolean fromPractitioner;

	/**
	 * Release 1.1: the patient the message was about, negative for a message from the patient to
	 * the practitioners.
	 */
	@Persistent
	private int patientID;

	/**
	 * Its one caller, the test environment, stores messages that a practitioner sent.
	 */
	public PatientMessage(ArrayList<Recipient> recipients, long timestamp, int sendersID, String sendersName, String note) {
		this(recipients, timestamp, sendersID, sendersName, note, true);
	}

	public PatientMessage(ArrayList<Recipient> recipients, long timestamp, int sendersID, String sendersName, String note,
			boolean fromPractitioner) {
		this.recipients = recipients;
		this.timestamp = timestamp;
		this.sendersID = sendersID;
		this.sendersName = sendersName;
		this.note = note;
		// patientID is never set here and stays 0.
		this.fromPractitioner = fromPractitioner;
	}

	public int getID() {
		return id;
	}

	public ArrayList<Recipient> getRecipients() {
		return recipients;
	}

	// A new Date on each call, so callers cannot change the stored time through it.
	public Date getDate() {
		return new Date(timestamp);
	}

	public int getSendersID() {
		return sendersID;
	}

	public String getSendersName() {
		return sendersName;
	}

	public String getNote() {
		return note;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isFromPractitioner() {
		return fromPractitioner;
	}

	/**
	 * Release 1.1 API, used by the migration.
	 */
	@Deprecated
	public int getPatientID() {
		return patientID;
	}

	/**
	 * True when one recipient is the user (USER with the user's id) or one of the user's groups
	 * (GROUP; GROUP_PATIENTS only for patients; GROUP_PRACTITIONERS only for practitioners and
	 * consultants).
	 */
	public boolean isRecipient(int userID, int[] groupIDs, Class<? extends User> userClass) {
		for (Recipient r : recipients) {
			// A USER entry matches only the user's own id and is never compared with group ids.
			if (r.getRecipientType() == RecipientType.USER) {
				if (r.getRecipientID() == userID) {
					return true;
				}
				continue;
			}
			// && binds tighter than ||: this skips a GROUP_PATIENTS entry for non-patients, or a
			// GROUP_PRACTITIONERS entry for anyone not a Practitioner or Consultant or subclass.
			// Any other type, GROUP included, falls through to the group check.
			if (r.getRecipientType() == RecipientType.GROUP_PATIENTS && !Patient.class.isAssignableFrom(userClass)
					|| r.getRecipientType() == RecipientType.GROUP_PRACTITIONERS
					&& !Practitioner.class.isAssignableFrom(userClass) && !Consultant.class.isAssignableFrom(userClass)) {
				continue;
			}
			// groupIDs must not be null once a group entry is reached; an empty array matches no
			// group.
			for (int groupID : groupIDs) {
				if (groupID == r.getRecipientID()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Messages are equal when id, sender and time are equal, so a copy sent back by the server
	 * matches the local one.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof PatientMessage)) {
			return false;
		}
		PatientMessage m = (PatientMessage) o;
		// Before storing, id is 0, so two unsaved messages from the same sender at the same time
		// are equal.
		return m.id == id && m.sendersID == sendersID && m.timestamp == timestamp;
	}

	public int hashCode() {
		// The long timestamp is cut to its low 32 bits, e.g. id 2 and timestamp 4294967301 give 62
		// + 5 = 67. Leaving the sender out still agrees with equals.
		return id * 31 + (int) timestamp;
	}

	public String toString() {
		return "[PatientMessage " + id + " from " + sendersID + " to " + recipients + "] " + note;
	}
}
