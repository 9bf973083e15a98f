/*
 * Lists four recipient kinds: USER, GROUP, GROUP_PATIENTS and GROUP_PRACTITIONERS.
 */
package org.galvilio.shared;

public enum RecipientType {
	USER,
	GROUP,
	GROUP_PATIENTS,
	GROUP_PRACTITIONERS;
}
