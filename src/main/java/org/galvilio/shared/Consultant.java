package org.galvilio.shared;

import javax.jdo.annotations.PersistenceCapable;

/**
 * A user working as a consultant. The title, when set, is shown before the
 * name.
 */
@PersistenceCapable
public class Consultant extends User {

	private static final long serialVersionUID = 1L;

	public Consultant() {
	}

	public Consultant(String forename, String surname) {
		super(forename, surname);
	}
	
	public String toString() {
		// A null title falls back to the plain user text, so no "null " prefix is shown.
		if (getTitle() != null) {
			return getTitle() + " " + super.toString();
		}
		return super.toString();
	}

	/**
	 * The same stored consultant, as the record's consultant list selects it.
	 */
	public boolean equals(Object o) {
		return o instanceof Consultant && ((Consultant) o).getId() == getId();
	}

	public int hashCode() {
		return getId();
	}

	@Override
	public Object clone() {
		// The copy is rebuilt field by field, so any field added to User or Consultant must also
		// be copied here.
		Consultant consultant = new Consultant(getForename(), getSurname());
		consultant.setAddress(getAddress1(), getAddress2(), getCity(),
				getCounty(), getPostcode(), getCountry());
		consultant.setTelephone1(getTelephone1());
		consultant.setTelephone2(getTelephone2());
		consultant.setEmail(getEmail());
		consultant.setTitle(getTitle());
		consultant.setGender(getGender());
		consultant.setDateOfBirth(getDateOfBirth());
		consultant.setId(getId());
		consultant.setGroups(getGroups());

		return consultant;
	}
}
