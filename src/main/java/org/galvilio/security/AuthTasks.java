/*
 * Stores one authorization row per userID, with one AuthLevel field per task, each starting at
 * NONE. The static factories start from that all-NONE state and raise only the fields a role
 * needs. The can methods compare a granted level with the asked one through allows. Only the six
 * patient view and edit tasks have such a check here; the other fields are persisted but not read
 * in this class.
 */
package org.galvilio.security;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.galvilio.shared.Persistable;
import org.galvilio.shared.fields.AuthFields;
import org.galvilio.shared.fields.AuthUpdateKey;

/**
 * What one user may do: for each task (AuthFields) the widest level (AuthLevel) at which the
 * user may do it; NONE unless granted.
 */
@PersistenceCapable(detachable = "true")
public class AuthTasks implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key is generated by the store with an increment strategy and is never set in this class.
	 */
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	/**
	 * Links the row to the user whose permissions it holds; it is set only in the constructor and
	 * is read-only afterwards.
	 */
	@Persistent
	private int userID;

	/**
	 * Every task field below starts at NONE, so a task grants nothing until a factory or a store
	 * update raises it.
	 */
	@AuthUpdateKey(AuthFields.ADD_ADMINISTRATOR)
	@Persistent
	private AuthLevel addAdministrator = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.ADD_CONSULTANT)
	@Persistent
	private AuthLevel addConsultant = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.ADD_GROUP)
	@Persistent
	private AuthLevel addGroup = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.ADD_HOSPITAL)
	@Persistent
	private AuthLevel addHospital = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.ADD_PATIENT)
	@Persistent
	private AuthLevel addPatient = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.ADD_PRACTITIONER)
	@Persistent
	private AuthLevel addPractitioner = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.BE_CALLED)
	@Persistent
	private AuthLevel beCalled = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.CALL)
	@Persistent
	private AuthLevel call = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.EDIT_ADMINISTRATOR)
	@Persistent
	private AuthLevel editAdministrator = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.EDIT_AUTHORIZATION)
	@Persistent
	private AuthLevel editAuthorization = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.EDIT_CONSULTANT)
	@Persistent
	private AuthLevel editConsultant = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.EDIT_GROUP)
	@Persistent
	private AuthLevel editGroup = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.EDIT_HOSPITAL)
	@Persistent
	private AuthLevel editHospital = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.EDIT_PATIENT)
	@Persistent
	private AuthLevel editPatient = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.EDIT_PATIENT_MEDICAL)
	@Persistent
	private AuthLevel editPatientMedical = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.EDIT_PATIENT_PERSONAL)
	@Persistent
	private AuthLevel editPatientPersonal = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.EDIT_PRACTITIONER)
	@Persistent
	private AuthLevel editPractitioner = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.REMOVE_ADMINISTRATOR)
	@Persistent
	private AuthLevel removeAdministrator = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.REMOVE_CONSULTANT)
	@Persistent
	private AuthLevel removeConsultant = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.REMOVE_GROUP)
	@Persistent
	private AuthLevel removeGroup = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.REMOVE_HOSPITAL)
	@Persistent
	private AuthLevel removeHospital = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.REMOVE_PATIENT)
	@Persistent
	private AuthLevel removePatient = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.REMOVE_PRACTITIONER)
	@Persistent
	private AuthLevel removePractitioner = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.VIEW_PATIENT)
	@Persistent
	private AuthLevel viewPatient = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.VIEW_PATIENT_MEDICAL)
	@Persistent
	private AuthLevel viewPatientMedical = AuthLevel.NONE;

	@AuthUpdateKey(AuthFields.VIEW_PATIENT_PERSONAL)
	@Persistent
	private AuthLevel viewPatientPersonal = AuthLevel.NONE;

	public AuthTasks(int userID) {
		// Only userID is set, which leaves every task at NONE.
		this.userID = userID;
	}

	/**
	 * A patient sees and edits its own record and calls and is called.
	 */
	public static AuthTasks getMinimumPatientAuthTasks(int userID) {
		AuthTasks t = new AuthTasks(userID);
		// Chained assignment gives all three fields the same level; the patient gets SELF for
		// viewing and editing its own record.
		t.viewPatient = t.viewPatientPersonal = t.viewPatientMedical = AuthLevel.SELF;
		t.editPatient = t.editPatientPersonal = t.editPatientMedical = AuthLevel.SELF;
		// Calling and being called reach the group, wider than the SELF scope of the patient's
		// record access.
		t.call = t.beCalled = AuthLevel.GROUP;
		return t;
	}

	/**
	 * A practitioner sees and edits the records of the patients of its groups and edits itself.
	 */
	public static AuthTasks getMinimumPractitionerAuthTasks(int userID) {
		AuthTasks t = new AuthTasks(userID);
		// GROUP lets the practitioner view and edit the records of patients in its groups.
		t.viewPatient = t.viewPatientPersonal = t.viewPatientMedical = AuthLevel.GROUP;
		t.editPatient = t.editPatientPersonal = t.editPatientMedical = AuthLevel.GROUP;
		t.call = t.beCalled = AuthLevel.GROUP;
		// The practitioner may edit only its own practitioner record.
		t.editPractitioner = AuthLevel.SELF;
		return t;
	}

	/**
	 * A consultant sees the records of the patients of its groups and edits their medical part.
	 */
	public static AuthTasks getMinimumConsultantAuthTasks(int userID) {
		AuthTasks t = new AuthTasks(userID);
		t.viewPatient = t.viewPatientPersonal = t.viewPatientMedical = AuthLevel.GROUP;
		// editPatientPersonal is not raised, so a consultant cannot edit personal details; call
		// and beCalled also stay NONE for this role.
		t.editPatient = t.editPatientMedical = AuthLevel.GROUP;
		t.editConsultant = AuthLevel.SELF;
		return t;
	}

	/**
	 * An administrator may do every task everywhere.
	 */
	public static AuthTasks getMinimumAdministratorAuthTasks(int userID) {
		AuthTasks t = new AuthTasks(userID);
		// Together these lines set all 26 task fields to GLOBAL; a task added to the class must be
		// added here as well for administrators to keep it.
		t.addAdministrator = t.addConsultant = t.addGroup = t.addHospital = t.addPatient = t.addPractitioner = AuthLevel.GLOBAL;
		t.beCalled = t.call = AuthLevel.GLOBAL;
		t.editAdministrator = t.editAuthorization = t.editConsultant = t.editGroup = t.editHospital = AuthLevel.GLOBAL;
		t.editPatient = t.editPatientMedical = t.editPatientPersonal = t.editPractitioner = AuthLevel.GLOBAL;
		t.removeAdministrator = t.removeConsultant = t.removeGroup = t.removeHospital = AuthLevel.GLOBAL;
		t.removePatient = t.removePractitioner = AuthLevel.GLOBAL;
		t.viewPatient = t.viewPatientMedical = t.viewPatientPersonal = AuthLevel.GLOBAL;
		return t;
	}

	public int getUserID() {
		return userID;
	}

	/**
	 * True when the granted level reaches the asked one, e.g. GLOBAL granted allows GROUP.
	 */
	private static boolean allows(AuthLevel granted, AuthLevel asked) {
		// How levels are ordered is left entirely to AuthLevel.isGreaterThanOrEqualTo; the asked
		// level is passed through unchanged.
		return granted.isGreaterThanOrEqualTo(asked);
	}

	public boolean canViewPatient(AuthLevel level) {
		// For example, a row from getMinimumConsultantAuthTasks has viewPatient at GROUP, and this
		// check compares that GROUP with the asked level.
		return allows(viewPatient, level);
	}

	public boolean canViewPatientPersonal(AuthLevel level) {
		return allows(viewPatientPersonal, level);
	}

	public boolean canViewPatientMedical(AuthLevel level) {
		return allows(viewPatientMedical, level);
	}

	public boolean canEditPatient(AuthLevel level) {
		return allows(editPatient, level);
	}

	public boolean canEditPatientPersonal(AuthLevel level) {
		return allows(editPatientPersonal, level);
	}

	public boolean canEditPatientMedical(AuthLevel level) {
		// A consultant row passes this check at the levels GROUP reaches, while
		// canEditPatientPersonal compares against NONE for the same row.
		return allows(editPatientMedical, level);
	}

	public String toString() {
		// Shows only the user id, not the granted levels.
		return "[AuthTasks: user " + userID + "]";
	}
}
