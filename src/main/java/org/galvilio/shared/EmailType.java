package org.galvilio.shared;

/**
 * Kinds of email that can be sent to patients, practitioners, or
 * administrators.
 */
public enum EmailType {
	/**
	 * Constants carry no label, so their name and order are all that distinguishes one kind of
	 * email.
	 */
	NEW_WEB_PATIENT_ORDER_CONFIRMATION,
	NEW_WEB_PATIENT_USERNAME,
	NEW_WEB_PATIENT_PASSWORD,
	NEW_PATIENT_USERNAME,
	NEW_PATIENT_PASSWORD,
	NEW_PRACTITIONER_USERNAME,
	NEW_PRACTITIONER_PASSWORD,
	NEW_ADMINISTRATOR_USERNAME,
	NEW_ADMINISTRATOR_PASSWORD
}
