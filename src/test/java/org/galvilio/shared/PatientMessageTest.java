/*
 * Checks isRecipient for each RecipientType, with a user id of 3 or 5 in groups 4 and 7, and the
 * user's class deciding the typed group cases.
 */
package org.galvilio.shared;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class PatientMessageTest {

	private static PatientMessage to(RecipientType type, int id) {
		ArrayList<Recipient> recipients = new ArrayList<Recipient>();
		recipients.add(new Recipient(type, id));
		// Each message has one recipient, so each assertion tests a single rule.
		return new PatientMessage(recipients, 0, 99, "sender", "note");
	}

	@Test
	public void recipientIsTheUserOrAMemberOfTheRightKind() {
		int[] groups = { 4, 7 };
		assertTrue(to(RecipientType.USER, 3).isRecipient(3, groups, Patient.class));
		assertFalse(to(RecipientType.USER, 3).isRecipient(5, groups, Patient.class));
		assertTrue(to(RecipientType.GROUP, 7).isRecipient(5, groups, Patient.class));
		assertFalse(to(RecipientType.GROUP, 8).isRecipient(5, groups, Practitioner.class));
		// GROUP_PRACTITIONERS matches a member group only for Practitioner, and GROUP_PATIENTS
		// below only for Patient.
		assertTrue(to(RecipientType.GROUP_PRACTITIONERS, 4).isRecipient(5, groups, Practitioner.class));
		assertFalse(to(RecipientType.GROUP_PRACTITIONERS, 4).isRecipient(5, groups, Patient.class));
		assertTrue(to(RecipientType.GROUP_PATIENTS, 4).isRecipient(5, groups, Patient.class));
		assertFalse(to(RecipientType.GROUP_PATIENTS, 4).isRecipient(5, groups, Practitioner.class));
	}
}
