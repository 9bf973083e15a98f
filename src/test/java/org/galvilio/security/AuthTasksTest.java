/*
 * Checks how AuthLevel values compare, and at which levels the preset AuthTasks for patients,
 * practitioners, consultants and administrators allow viewing and editing patients.
 */
package org.galvilio.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthTasksTest {

	@Test
	public void levelsRiseFromNoneToGlobal() {
		// Equal levels count as greater-or-equal, so GROUP passes against itself.
		assertTrue(AuthLevel.GLOBAL.isGreaterThanOrEqualTo(AuthLevel.SELF) && AuthLevel.GROUP.isGreaterThanOrEqualTo(AuthLevel.GROUP));
		assertFalse(AuthLevel.SELF.isGreaterThanOrEqualTo(AuthLevel.GLOBAL));
	}

	@Test
	public void patientsActOnThemselvesOnly() {
		AuthTasks t = AuthTasks.getMinimumPatientAuthTasks(1);
		assertTrue(t.canViewPatient(AuthLevel.SELF) && t.canEditPatientPersonal(AuthLevel.SELF));
		// A patient preset allows SELF but refuses the wider GROUP level.
		assertFalse(t.canViewPatient(AuthLevel.GROUP));
	}

	@Test
	public void practitionersAndConsultantsActOnTheirGroups() {
		AuthTasks gp = AuthTasks.getMinimumPractitionerAuthTasks(2);
		assertTrue(gp.canViewPatientMedical(AuthLevel.GROUP) && gp.canEditPatientPersonal(AuthLevel.GROUP));
		assertFalse(gp.canViewPatient(AuthLevel.GLOBAL));
		AuthTasks consultant = AuthTasks.getMinimumConsultantAuthTasks(3);
		assertTrue(consultant.canEditPatientMedical(AuthLevel.GROUP));
		// A consultant may edit medical data for a group, yet not personal data even at SELF.
		assertFalse(consultant.canEditPatientPersonal(AuthLevel.SELF));
	}

	@Test
	public void administratorsActEverywhere() {
		AuthTasks admin = AuthTasks.getMinimumAdministratorAuthTasks(4);
		assertTrue(admin.canViewPatientPersonal(AuthLevel.GLOBAL) && admin.canEditPatient(AuthLevel.GLOBAL)
				&& admin.canEditPatientMedical(AuthLevel.GLOBAL));
	}
}
