package org.galvilio.test;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.galvilio.readings.PulseRateReading;
import org.galvilio.security.UsernamePassword;
import org.galvilio.server.RecordsManager;
import org.galvilio.server.TestDatabase;
import org.galvilio.shared.Patient;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.UserGroup;
import org.galvilio.shared.Utils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three database tools, run as their users run them, on the test environment.
 */
public class ToolsTest {

	@BeforeClass
	public static void createTestEnvironment() throws Exception {
		TestDatabase.reset();
		JDOCreateTestEnvironment.main(new String[] { TestDatabase.SETTINGS });
	}

	private static String password(String username) throws Exception {
		RecordsManager manager = new RecordsManager();
		int lockID = manager.acquireLock("test");
		UsernamePassword up = (UsernamePassword) manager.retrieve(lockID, UsernamePassword.class, "username == n", null, null,
				"String n", username);
		manager.releaseLock(lockID);
		return up.getPassword();
	}

	@Test
	public void createTestEnvironmentStoresUsersReadingsAndMessages() throws Exception {
		RecordsManager manager = new RecordsManager();
		int lockID = manager.acquireLock("test");
		assertEquals(44, manager.retrieveAll(lockID, Patient.class, null, null, null, -1, -1, null).size());
		assertEquals(2, manager.retrieveAll(lockID, PatientMessage.class, null, null, null, -1, -1, null).size());
		ArrayList<PulseRateReading> pulses = manager.retrieveAll(lockID, PulseRateReading.class, null, null, "timestamp ascending",
				-1, -1, null);
		manager.releaseLock(lockID);
		assertEquals(200, pulses.size());
		assertEquals(1187691251000L, pulses.get(0).getTimestamp());
	}

	@Test
	public void utilitySetsTheHashOfTheNewPassword() throws Exception {
		Utility.main(new String[] { TestDatabase.SETTINGS, "--user=gp2", "--password=changed" });
		assertEquals(new String(Utils.hash("changed".toCharArray())), password("gp2"));
	}

	/**
	 * Patient "2" is given the single group of release 1.1 and its message the patient id of 1.1
	 * before the migration runs.
	 */
	@Test
	public void migrationRehashesAndAddsRecipientsAndUserGroups() throws Exception {
		String before = password("admin");
		int id;
		try (Connection c = TestDatabase.connect(); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT u.ID FROM `USER` u JOIN USERNAMEPASSWORD p ON u.USERNAMEPASSWORD_ID_OID = p.ID WHERE p.USERNAME = '2'");
			rs.next();
			id = rs.getInt(1);
			s.executeUpdate("UPDATE `USER` SET GROUP_ID_OID = (SELECT MIN(ID) FROM `GROUP`) WHERE ID = " + id);
			s.executeUpdate("UPDATE PATIENTMESSAGE SET PATIENTID = -" + id);
		}
		DatabaseMigrate_r1_1_to_r1_2.main(new String[] { TestDatabase.SETTINGS });
		assertEquals(new String(Utils.hash(before.toCharArray())), password("admin"));

		RecordsManager manager = new RecordsManager();
		int lockID = manager.acquireLock("test");
		ArrayList<PatientMessage> messages = manager.retrieveAll(lockID, PatientMessage.class, null, null, null, -1, -1, null);
		assertEquals(2, messages.get(0).getRecipients().size());
		assertEquals(id, messages.get(0).getRecipients().get(1).getRecipientID());
		ArrayList<UserGroup> links = manager.retrieveAll(lockID, UserGroup.class, "userID == u", null, null, -1, -1, "int u", id);
		manager.releaseLock(lockID);
		assertEquals(2, links.size());
	}
}
