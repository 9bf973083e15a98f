/*
 * Wires a PatientRecordController to a GP client whose session is replaced by a stub. sendMessage
 * records messages in sent. sendDataRequest records the class of each request and answers at once,
 * with the patient only when Patient id 3 is asked for. The practitioner and the patient share one
 * group; tests then change the patient's groups or the controller's updating flag, and check the
 * rights and messages that follow. Skipped without a display.
 */
package org.galvilio.clients.gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import org.galvilio.clients.DataListener;
import org.galvilio.clients.gp.displaypanels.ClinicalNotesDisplayPanel;
import org.galvilio.readings.EntryMethod;
import org.galvilio.readings.WeightReading;
import org.galvilio.security.AuthTasks;
import org.galvilio.shared.ClinicalNote;
import org.galvilio.shared.DiabetesType;
import org.galvilio.shared.Group;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Practitioner;
import org.galvilio.shared.Protocol;
import org.galvilio.shared.datarequests.DataRequest;
import org.galvilio.shared.fields.PatientFields;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The record controller of the GP client, joined to a GP client whose session answers a patient
 * request with the patient and records what it would send: the practitioner's rights on the record,
 * and which edits go to the server.
 */
public class PatientRecordControllerTest {

	/**
	 * Each entry is { command, arguments }, where arguments is the varargs array as passed.
	 */
	private List<Object[]> sent = new ArrayList<Object[]>();
	/**
	 * The class of each data request, in the order it was asked for.
	 */
	private List<Class<?>> requested = new ArrayList<Class<?>>();
	/**
	 * The stub returns this same object, so a change a test makes to it shows in the next answer.
	 */
	private Patient patient = new Patient("Patient", "One");
	private PatientRecordController controller;

	@Before
	public void setUp() {
		// the controller owns the calling progress window
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// One list shared by both users, so the practitioner and the patient start in the same
		// group.
		ArrayList<Group> groups = new ArrayList<Group>();
		groups.add(new Group("BDEC Trial", "BD"));
		Practitioner gp = new Practitioner("Practitioner", "One");
		gp.setId(1);
		gp.setGroups(groups);
		patient.setId(3);
		patient.setGroups(groups);
		patient.setDiabetesType(DiabetesType.TYPE_1);

		GPGuiController guiController = new GPGuiController();
		GP client = new GP(guiController);
		guiController.setClient(client);
		client.setUser(gp);
		client.setUserAuthTasks(AuthTasks.getMinimumPractitionerAuthTasks(1));
		client.setSession(new GPSession(client) {
			@Override
			protected void sendMessage(Protocol command, Object... arguments) {
				sent.add(new Object[] { command, arguments });
			}

			@Override
			public synchronized void sendDataRequest(DataRequest request, DataListener listener) {
				requested.add(request.getClassName());
				ArrayList<Persistable> data = new ArrayList<Persistable>();
				// Any other request, including patient 4, gets an empty list. parameters[0] is an
				// Object, so it is compared with equals against the boxed id.
				if (request.getClassName() == Patient.class && request.getParameters()[0].equals(patient.getId())) {
					data.add(patient);
				}
				// handleData runs on the caller's thread before sendDataRequest returns.
				listener.handleData(data);
			}
		});
		controller = new PatientRecordController(guiController);
		// The clinical notes panel is what makes a ClinicalNote request when the record's medical
		// part may be viewed.
		controller.addDisplayPanels(new ClinicalNotesDisplayPanel(controller));
	}

	@Test
	public void aPractitionerMayEditOnlyTheRecordsOfItsGroups() {
		controller.updatePatientFromServer(3);
		assertTrue(controller.canViewPersonal() && controller.canEditPersonal());
		assertTrue(controller.canViewMedical() && controller.canEditMedical());

		assertTrue(requested.contains(ClinicalNote.class));

		// Clearing the groups of the object the stub returns removes the group the practitioner
		// shares, so every right goes.
		patient.setGroups(new ArrayList<Group>());
		requested.clear();
		controller.updatePatientFromServer(3);
		assertFalse(controller.canViewPersonal() || controller.canEditPersonal());
		assertFalse(controller.canViewMedical() || controller.canEditMedical());
		// nor are its clinical notes asked for
		assertFalse(requested.contains(ClinicalNote.class));
	}

	@Test(timeout = 10000)
	public void aPatientTheServerDoesNotHoldLeavesTheRecordAsItWas() {
		controller.updatePatientFromServer(3);
		// Id 4 gets an empty answer, so the record stays patient 3. The test timeout covers a wait
		// for data that never comes.
		controller.updatePatientFromServer(4);
		assertEquals(3, controller.getPatient().getId());
	}

	@Test
	public void aFieldGoesToTheServerWhenChangedAndNothingWhileUpdating() {
		controller.updatePatientFromServer(3);
		sent.clear();

		controller.updateField(PatientFields.DIABETES_TYPE, DiabetesType.TYPE_2);
		// The same value a second time sends nothing; only a change goes out.
		controller.updateField(PatientFields.DIABETES_TYPE, DiabetesType.TYPE_2);
		assertEquals(1, sent.size());
		assertEquals(Protocol.DATA_UPDATE_PATIENT, sent.get(0)[0]);
		// The update carries the patient id 3, the field and the new value.
		assertArrayEquals(new Object[] { 3, PatientFields.DIABETES_TYPE, DiabetesType.TYPE_2 }, (Object[]) sent.get(0)[1]);

		// While updating, the field change, the reading, the note and the message send nothing.
		// The note and the message come back as null.
		controller.setUpdating(true);
		controller.updateField(PatientFields.DIABETES_TYPE, DiabetesType.TYPE_1);
		controller.newReading(new WeightReading(patient, 0L, 70.0, EntryMethod.MANUAL));
		assertNull(controller.newClinicalNote("Not sent"));
		assertNull(controller.newPatientMessage("Not sent"));
		assertEquals(1, sent.size());
	}
}
