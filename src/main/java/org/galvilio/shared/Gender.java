package org.galvilio.shared;

/**
 * Used to specify a patient's gender.
 */
public enum Gender {
	/**
	 * The stored text is never read by any member shown here.
	 */
	MALE ("male"), FEMALE ("female"), HIDDEN ("########");
	
	private String gender;
	
	Gender(String gender) {
		this.gender = gender;
	}
}
