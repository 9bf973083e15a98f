/*
 * Runs the test-environment creator, the Utility tool and the r1.1-to-r1.2 migration through their
 * main methods against the test database. It then reads the results back through RecordsManager
 * and plain JDBC. The database is reset and filled once for the whole class, so the tests share
 * it: the Utility test changes gp2, and the migration test changes admin's password, patient 2 and
 * the messages. Every RecordsManager read in the tests and helpers sits between acquireLock and
 * releaseLock, using the returned lock id. The helpers look up a user's stored password, database
 * id and table configurations by username.
 */
package org.galvilio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.TreeSet;

import org.galvilio.clients.usertable.UserTableColumn;
import org.galvilio.clients.usertable.UserTableConfiguration;
import org.galvilio.readings.InsulinBasalDailyTotalReading;
import org.galvilio.readings.InsulinBasalReading;
import org.galvilio.readings.PulseRateReading;
import org.galvilio.security.AuthTasks;
import org.galvilio.security.UsernamePassword;
import org.galvilio.server.RecordsManager;
import org.galvilio.server.TestDatabase;
import org.galvilio.shared.AbstractPatientTableConfiguration;
import org.galvilio.shared.GlucoseMeter;
import org.galvilio.shared.InsulinPump;
import org.galvilio.shared.Patient;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.User;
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
		// Emptying the tables first keeps rows from earlier runs out of the counts asserted below.
		TestDatabase.reset();
		JDOCreateTestEnvironment.main(new String[] { TestDatabase.SETTINGS });
	}

	private static String password(String username) throws Exception {
		RecordsManager manager = new RecordsManager();
		int lockID = manager.acquireLock("test");
		// A JDOQL filter with one declared String parameter n, bound to the username.
		UsernamePassword up = (UsernamePassword) manager.retrieve(lockID, UsernamePassword.class, "username == n", null, null,
				"String n", username);
		manager.releaseLock(lockID);
		return up.getPassword();
	}

	private static int id(String username) throws Exception {
		// The username must exist; the join maps it to the id of its USER row.
		try (Connection c = TestDatabase.connect();
				PreparedStatement s = c.prepareStatement("SELECT u.ID FROM `USER` u JOIN USERNAMEPASSWORD p ON u.USERNAMEPASSWORD_ID_OID = p.ID WHERE p.USERNAME = ?")) {
			s.setString(1, username);
			ResultSet rs = s.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	/** The table configurations stored for a user, each checked to load all its columns as the GP client loads them. */
	private static int tableConfigs(RecordsManager manager, int lockID, String username) throws Exception {
		ArrayList<AbstractPatientTableConfiguration> configs = manager.retrieveAll(lockID, AbstractPatientTableConfiguration.class,
				"userID == u", null, null, -1, -1, "int u", id(username));
		for (AbstractPatientTableConfiguration config : configs) {
			// Building a UserTableConfiguration loads its columns; a null one fails the test.
			for (UserTableColumn column : new UserTableConfiguration(config).getColumns()) {
				assertNotNull(column);
			}
		}
		return configs.size();
	}

	@Test
	public void createTestEnvironmentStoresUsersReadingsAndMessages() throws Exception {
		RecordsManager manager = new RecordsManager();
		int lockID = manager.acquireLock("test");
		// These counts are what the environment creator stores on an emptied database.
		assertEquals(44, manager.retrieveAll(lockID, Patient.class, null, null, null, -1, -1, null).size());
		assertEquals(2, manager.retrieveAll(lockID, PatientMessage.class, null, null, null, -1, -1, null).size());
		ArrayList<PulseRateReading> pulses = manager.retrieveAll(lockID, PulseRateReading.class, null, null, "timestamp ascending",
				-1, -1, null);
		manager.releaseLock(lockID);
		assertEquals(200, pulses.size());
		// Ascending order makes index 0 the earliest pulse reading.
		assertEquals(1187691251000L, pulses.get(0).getTimestamp());
	}

	/**
	 * What the clients read back: gp1's default table, a pump and a meter of patients 1-3 keyed by
	 * their ids, basal daily totals in units (each rate runs 8 hours), an AuthTasks row for
	 * exactly the stored users.
	 */
	@Test
	public void createTestEnvironmentStoresTableConfigsDevicesBasalTotalsAndAuthTasks() throws Exception {
		RecordsManager manager = new RecordsManager();
		int lockID = manager.acquireLock("test");
		assertEquals(1, tableConfigs(manager, lockID, "gp1"));
		for (String patient : new String[] { "1", "2", "3" }) {
			// Patients are users named 1, 2 and 3, and each gets one pump and one meter.
			assertEquals(1, manager.retrieveAll(lockID, InsulinPump.class, "patientID == p", null, null, -1, -1, "int p", id(patient)).size());
			assertEquals(1, manager.retrieveAll(lockID, GlucoseMeter.class, "patientID == p", null, null, -1, -1, "int p", id(patient)).size());
		}
		ArrayList<InsulinBasalReading> rates = manager.retrieveAll(lockID, InsulinBasalReading.class, "patientID == p", null, null, -1, -1,
				"int p", id("1"));
		ArrayList<InsulinBasalDailyTotalReading> totals = manager.retrieveAll(lockID, InsulinBasalDailyTotalReading.class, "patientID == p",
				null, null, -1, -1, "int p", id("1"));
		// Comparing sets of ids requires an AuthTasks row for every user and none for an unknown
		// user id, though not exactly one row each.
		TreeSet<Integer> users = new TreeSet<Integer>(), authorised = new TreeSet<Integer>();
		for (Object u : manager.retrieveAll(lockID, User.class, null, null, null, -1, -1, null)) {
			users.add(((User) u).getId());
		}
		for (Object t : manager.retrieveAll(lockID, AuthTasks.class, null, null, null, -1, -1, null)) {
			authorised.add(((AuthTasks) t).getUserID());
		}
		manager.releaseLock(lockID);
		assertFalse(totals.isEmpty());
		for (InsulinBasalDailyTotalReading total : totals) {
			double units = 0;
			for (InsulinBasalReading rate : rates) {
				// A rate counts towards a total when it lies in the 24 hours ending just before
				// the total's timestamp.
				if (rate.getTimestamp() < total.getTimestamp() && rate.getTimestamp() >= total.getTimestamp() - 24 * 3600000L) {
					// Each rate is taken as running 8 hours, so rates of 1.0, 0.5 and 0.75 give 8
					// + 4 + 6 = 18 units.
					units += rate.getValue().doubleValue() * 8;
				}
			}
			assertEquals(units, total.getValue().doubleValue(), 1e-9);
		}
		assertEquals(users, authorised);
	}

	@Test
	public void utilitySetsTheHashOfTheNewPasswordAndStoresTheDefaultTableConfigs() throws Exception {
		// The arguments are the settings path, the target user, the new password and the flag that
		// stores the default table configurations.
		Utility.main(new String[] { TestDatabase.SETTINGS, "--user=gp2", "--password=changed", "--tableConfigs" });
		// The stored value is the hex hash of the new password, not the password itself.
		assertEquals(new String(Utils.hash("changed".toCharArray())), password("gp2"));
		RecordsManager manager = new RecordsManager();
		int lockID = manager.acquireLock("test");
		int configs = tableConfigs(manager, lockID, "gp2");
		manager.releaseLock(lockID);
		assertEquals(2, configs);
	}

	/**
	 * Patient "2" is given the single group of release 1.1 and its message the patient id of 1.1
	 * before the migration runs.
	 */
	@Test
	public void migrationRehashesAndAddsRecipientsAndUserGroups() throws Exception {
		// Saved so the check below can show that the migration hashed the stored value once more.
		String before = password("admin");
		int id;
		try (Connection c = TestDatabase.connect(); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT u.ID FROM `USER` u JOIN USERNAMEPASSWORD p ON u.USERNAMEPASSWORD_ID_OID = p.ID WHERE p.USERNAME = '2'");
			rs.next();
			id = rs.getInt(1);
			// Points patient 2 at the group with the lowest id.
			s.executeUpdate("UPDATE `USER` SET GROUP_ID_OID = (SELECT MIN(ID) FROM `GROUP`) WHERE ID = " + id);
			// There is no WHERE clause, so every message gets the negated id; for example, id 5
			// becomes -5.
			s.executeUpdate("UPDATE PATIENTMESSAGE SET PATIENTID = -" + id);
		}
		DatabaseMigrate_r1_1_to_r1_2.main(new String[] { TestDatabase.SETTINGS });
		assertEquals(new String(Utils.hash(before.toCharArray())), password("admin"));

		RecordsManager manager = new RecordsManager();
		int lockID = manager.acquireLock("test");
		ArrayList<PatientMessage> messages = manager.retrieveAll(lockID, PatientMessage.class, null, null, null, -1, -1, null);
		// The migration gives the first message a second recipient that carries patient 2's id.
		assertEquals(2, messages.get(0).getRecipients().size());
		assertEquals(id, messages.get(0).getRecipients().get(1).getRecipientID());
		ArrayList<UserGroup> links = manager.retrieveAll(lockID, UserGroup.class, "userID == u", null, null, -1, -1, "int u", id);
		manager.releaseLock(lockID);
		// Patient 2 ends up with two user-group links.
		assertEquals(2, links.size());
	}
}
