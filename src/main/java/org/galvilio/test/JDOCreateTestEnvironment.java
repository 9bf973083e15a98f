/*
 * Fills the records store with a test data set under one RecordsManager lock: practitioners,
 * patients, devices, groups, messages, access tasks, timed readings and group memberships. main
 * reads the settings file named by its first argument and takes the lock. It then either builds
 * everything or, when the second argument is --oneday, only adds the last 24 hours of readings to
 * the patients whose usernames are 1, 2 and 3. Users are stored first because later rows are built
 * from their stored IDs. The insert methods all read the static startTime and stopTime window and
 * the shared Random, and each collects its rows into a list saved with one storeAll call.
 */
package org.galvilio.test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.swing.SortOrder;

import org.apache.log4j.Logger;
import org.galvilio.log.LogSettings;
import org.galvilio.log.T4Log;
import org.galvilio.readings.BloodGlucoseProfileReading;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.readings.CarbohydrateReading;
import org.galvilio.readings.EntryMethod;
import org.galvilio.readings.HbA1cReading;
import org.galvilio.readings.HeightReading;
import org.galvilio.readings.InsulinBasalDailyTotalReading;
import org.galvilio.readings.InsulinBasalReading;
import org.galvilio.readings.InsulinBolusDailyTotalReading;
import org.galvilio.readings.InsulinBolusReading;
import org.galvilio.readings.PulseRateReading;
import org.galvilio.readings.WeightReading;
import org.galvilio.security.AuthTasks;
import org.galvilio.security.UsernamePassword;
import org.galvilio.server.InvalidLockIDException;
import org.galvilio.server.RecordsManager;
import org.galvilio.server.Settings;
import org.galvilio.shared.AbstractPatientTableConfiguration;
import org.galvilio.shared.Administrator;
import org.galvilio.shared.BloodGlucoseProfile;
import org.galvilio.shared.ChartAnnotation;
import org.galvilio.shared.Consultant;
import org.galvilio.shared.DiabetesType;
import org.galvilio.shared.Gender;
import org.galvilio.shared.GlucoseMeter;
import org.galvilio.shared.Group;
import org.galvilio.shared.Hospital;
import org.galvilio.shared.InsulinPump;
import org.galvilio.shared.InsulinType;
import org.galvilio.shared.Medication;
import org.galvilio.shared.Patient;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Practitioner;
import org.galvilio.shared.Recipient;
import org.galvilio.shared.RecipientType;
import org.galvilio.shared.Service;
import org.galvilio.shared.User;
import org.galvilio.shared.UserGroup;
import org.galvilio.shared.Utils;

public class JDOCreateTestEnvironment {

	private static final Logger logger = Logger.getLogger(JDOCreateTestEnvironment.class);

	/**
	 * Start of the shared time window in epoch milliseconds. The static block puts it two 30-day
	 * months before class load, and addOneDay moves it to 24 hours before now.
	 */
	private static long startTime;
	/**
	 * End of the shared window, exclusive in every insert loop (t < stopTime). By default it is
	 * one 30-day month after class load, so generated readings also run into the future; in
	 * one-day mode it is the current time.
	 */
	private static long stopTime;
	/**
	 * Set by the one-day option, so that readings not tied to the shared window are not stored
	 * again.
	 */
	private static boolean oneDayOnly = false;
	/**
	 * 3,600,000 ms, declared long, so oneMonth below and products such as 360 * oneMonth are
	 * computed in long arithmetic.
	 */
	private final static long oneHour = 60 * 60 * 1000;
	/**
	 * A fixed 30-day month of 2,592,000,000 ms, which is past int range. Every month step in this
	 * class is a multiple of this value, not a calendar month.
	 */
	private final static long oneMonth = oneHour * 24 * 30;

	/**
	 * Unseeded, so each run produces different values; all insert methods draw from this one
	 * instance in call order.
	 */
	private final static Random rnd = new Random();

	static {
		// With the next line this gives a 90-day window, 60 days back and 30 ahead. The reading
		// counts worked out in the insert methods use this window.
		startTime = System.currentTimeMillis() - 2 * oneMonth;
		stopTime = System.currentTimeMillis() + 1 * oneMonth;
	}

	/**
	 * Builds the full environment in a fixed order under a single lock. Every store call must
	 * carry the lockID from acquireLock. releaseLock is called after the one-day run and at the
	 * end of the full build.
	 */
	public static void main(String[] args) throws Exception {

		// args[0] is required: with no argument this throws ArrayIndexOutOfBoundsException before
		// anything is read. LOG_SETTINGS_PATH, tested below, comes from these settings.
		Settings.readConfig(args[0]);

		// Log settings are optional. When the path is null or the file cannot be read, the run
		// continues, and a read failure is only printed to standard error.
		if (Settings.LOG_SETTINGS_PATH != null) {
			try {
				LogSettings.readConfig(Settings.LOG_SETTINGS_PATH);
			} catch (IOException ioe) {
				System.err
						.println("There was a problem loading the server configuration file.");
				ioe.printStackTrace();
			}
		}

		// Called after LogSettings.readConfig, so any log settings read above are already loaded.
		T4Log.initialiseLogs();
		RecordsManager manager = new RecordsManager();
		// The returned ID is passed to every store, storeAll and retrieveAll below and handed back
		// to releaseLock.
		int lockID = manager.acquireLock("Create Test");

		// Only an exact second argument of --oneday switches mode; any other extra argument is
		// ignored and the full build runs. System.exit(0) ends the JVM, so none of the full build
		// below runs in one-day mode.
		if (args.length > 1) {
			if (args[1].equals("--oneday")) {
				addOneDay(manager, lockID);
				manager.releaseLock(lockID);
				System.exit(0);
			}
		}

		Patient ADMIN_PATIENT = new Patient("", "");
		ADMIN_PATIENT.setId(5);

		// One Hospital object with ID 42 is shared by the first three patients.
		Hospital hospital = new Hospital(42, "Royal Bournemouth Hospital");

		// g1 is set as the only group of the consultant and of the administrator. It gets
		// UserGroup rows for p1, p2, gp1, gp2, the administrator and the 40 extra patients. g2
		// gets rows for p3, p4, gp2 and the administrator.
		Group g1 = new Group("BDEC Trial", "BD");
		Group g2 = new Group("Test Group", "TG");

		// Each of the first three patients is built by hand with home unit, contact details,
		// credentials, three dates, one pump, one meter and an active flag.
		Patient p1 = new Patient("Patient", "One");
		p1.setHomeUnitID(1);
		p1.setTitle("Miss");
		p1.setGender(Gender.FEMALE);
		p1.setAddress("1 Example Street", null, "Sampletown", "Dorset",
				"XX1 1AA", "United Kingdom");
		// This patient logs in as username 1 with password 1, and only the value from Utils.hash
		// is kept in UsernamePassword. p2 and p3 follow the same pattern with 2 and 3, and
		// addOneDay later finds these patients by these usernames.
		char[] h1 = Utils.hash("1".toCharArray());
		UsernamePassword p1_up = new UsernamePassword("1", h1);
		p1.setUsernamePassword(p1_up);
		p1.setHospital(hospital);
		// Calendar.set with year, month and day keeps the current time of day, and Calendar months
		// count from zero, so each month argument is one less than the calendar month.
		Calendar c1 = Calendar.getInstance();
		c1.set(1965, 4, 6);
		p1.setDateOfBirth(c1.getTime());
		p1.setDiabetesType(DiabetesType.TYPE_1);
		Calendar c1b = Calendar.getInstance();
		c1b.set(2002, 4, 9);
		p1.setDateOfDiagnosis(c1b.getTime());
		Calendar c1c = Calendar.getInstance();
		c1c.set(2006, 11, 13);
		p1.setLastRetinalScreening(c1c.getTime());
		InsulinPump pump1 = new InsulinPump(2, new Date(), "Roche", "Accu-Chek Spirit",
				"Novorapid", "Rapid D", "303123");
		// Pumps and meters are handed to the patient as one-element lists.
		ArrayList<InsulinPump> pump1Array = new ArrayList<InsulinPump>();
		pump1Array.add(pump1);
		p1.setInsulinPump(pump1Array);
		GlucoseMeter gm1 = new GlucoseMeter(2, "Roche", "Accu-Chek Aviva",
				"975864");
		ArrayList<GlucoseMeter> gm1Array = new ArrayList<GlucoseMeter>();
		gm1Array.add(gm1);
		p1.setGlucoseMeter(gm1Array);
		// Medications are added straight to the list that getMedications returns; only p1 gets
		// any.
		p1.getMedications().add(new Medication("Lipitor", "10", "Twice Daily"));
		p1.getMedications().add(new Medication("Inderal", "15", "Every Day"));
		p1.setActive(true);

		// This same list object is given to both the consultant and the administrator through
		// setGroups.
		ArrayList<Group> g1Array = new ArrayList<Group>();
		g1Array.add(g1);

		Patient p2 = new Patient("Patient", "Two");
		p2.setHomeUnitID(2);
		p2.setTitle("Mrs");
		p2.setGender(Gender.FEMALE);
		p2.setAddress("2 Example Road", "Sampleham", "Testbury", "Dorset",
				"XX2 2BB", "United Kingdom");
		char[] h2 = Utils.hash("2".toCharArray());
		UsernamePassword p2_up = new UsernamePassword("2", h2);
		p2.setUsernamePassword(p2_up);
		p2.setHospital(hospital);
		Calendar c2 = Calendar.getInstance();
		c2.set(1951, 1, 26);
		p2.setDateOfBirth(c2.getTime());
		p2.setDiabetesType(DiabetesType.TYPE_2);
		Calendar c2b = Calendar.getInstance();
		c2b.set(1983, 11, 18);
		p2.setDateOfDiagnosis(c2b.getTime());
		Calendar c2c = Calendar.getInstance();
		c2c.set(2006, 10, 6);
		p2.setLastRetinalScreening(c2c.getTime());
		InsulinPump pump2 = new InsulinPump(4, new Date(), "Roche", "Accu-Chek Spirit",
				"Novorapid", "Rapid D", "789123");
		ArrayList<InsulinPump> pump2Array = new ArrayList<InsulinPump>();
		pump2Array.add(pump2);
		p2.setInsulinPump(pump2Array);
		GlucoseMeter gm2 = new GlucoseMeter(4, "Roche",
				"Accu-Chek Compact Plus", "987654");
		ArrayList<GlucoseMeter> gm2Array = new ArrayList<GlucoseMeter>();
		gm2Array.add(gm2);
		p2.setGlucoseMeter(gm2Array);
		p2.setActive(true);

		Patient p3 = new Patient("Patient", "Three");
		p3.setHomeUnitID(3);
		p3.setTitle("Mr");
		p3.setGender(Gender.MALE);
		p3.setAddress("3 Example Lane", "Demoford", "Mocktown", "Dorset",
				"XX3 3CC", "United Kingdom");
		char[] h3 = Utils.hash("3".toCharArray());
		UsernamePassword p3_up = new UsernamePassword("3", h3);
		p3.setUsernamePassword(p3_up);
		p3.setHospital(hospital);
		Calendar c3 = Calendar.getInstance();
		c3.set(1971, 11, 23);
		p3.setDateOfBirth(c3.getTime());
		p3.setDiabetesType(DiabetesType.TYPE_1);
		Calendar c3b = Calendar.getInstance();
		c3b.set(1998, 1, 29);
		p3.setDateOfDiagnosis(c3b.getTime());
		Calendar c3c = Calendar.getInstance();
		c3c.set(2007, 1, 27);
		p3.setLastRetinalScreening(c3c.getTime());
		InsulinPump pump3 = new InsulinPump(5, new Date(), "Roche", "Accu-Chek Spirit",
				"Novorapid", "Rapid D", "135246");
		ArrayList<InsulinPump> pump3Array = new ArrayList<InsulinPump>();
		pump3Array.add(pump3);
		p3.setInsulinPump(pump3Array);
		GlucoseMeter gm3 = new GlucoseMeter(5, "Roche", "Accu-Chek Advantage",
				"654321");
		ArrayList<GlucoseMeter> gm3Array = new ArrayList<GlucoseMeter>();
		gm3Array.add(gm3);
		p3.setGlucoseMeter(gm3Array);
		p3.setActive(true);

		// Friend links are one-way list entries and need not be symmetric. p1 and p2 list each
		// other and both list p3, but p3 lists only p2.
		p1.getFriends().add(p2);
		p1.getFriends().add(p3);

		p2.getFriends().add(p1);
		p2.getFriends().add(p3);

		p3.getFriends().add(p2);

		// p4 has only names and credentials (username and password 4). It gets no address,
		// devices, practitioner or consultant and is not set active here.
		Patient p4 = createPatient("Patient", "Four", 4);

		// The consultant's ID is fixed with setId(1), not assigned by a store call. The consultant
		// is not stored directly in this method, and its AuthTasks below are built from this ID.
		Consultant c = new Consultant("Consultant", "One");
		c.setId(1);
		c.setTitle("Dr");

		c.setGroups(g1Array);

		// Practitioners log in as gp1 and gp2 with passwords spelled the same. The password chars
		// are built as arrays and go through Utils.hash like the patients' passwords.
		Practitioner gp1 = new Practitioner("Practitioner", "One");
		gp1.setSurgery("Test Surgery");
		gp1.setAddress1("83 Test Road");
		gp1.setCity("Southampton");
		gp1.setPostcode("SO12 8HU");
		gp1.setTelephone1("023 8123 4567");
		gp1.setTitle("Dr");
		gp1.setGender(Gender.MALE);
		char[] gp1CP = { 'g', 'p', '1' };
		char[] gp1H = Utils.hash(gp1CP);
		UsernamePassword gp1_up = new UsernamePassword("gp1", gp1H);
		gp1.setUsernamePassword(gp1_up);

		Practitioner gp2 = new Practitioner("Practitioner", "Two");
		gp2.setSurgery("Debug Surgery");
		gp2.setAddress1("24 Debug Road");
		gp2.setCity("Bournemouth");
		gp2.setPostcode("BH8 7NL");
		gp2.setTelephone1("01202 123456");
		gp2.setTitle("Dr");
		gp2.setGender(Gender.MALE);
		char[] gp2CP = { 'g', 'p', '2' };
		char[] gp2H = Utils.hash(gp2CP);
		UsernamePassword gp2_up = new UsernamePassword("gp2", gp2H);
		gp2.setUsernamePassword(gp2_up);

		// The practitioner-patient link is set on both sides: gp1 lists p1 and p2, gp2 lists p3,
		// and each patient points back through setGp.
		gp1.getPatients().add(p1);
		gp1.getPatients().add(p2);
		gp2.getPatients().add(p3);

		p1.setGp(gp1);
		p2.setGp(gp1);
		p3.setGp(gp2);

		// All three hand-built patients share one consultant.
		p1.setConsultant(c);
		p2.setConsultant(c);
		p3.setConsultant(c);

		// A service record with a code, a description, a frequency label and the number 1000; it
		// is stored but tied to no user here.
		Service s = new Service("ST3", "Hospital Diabetes Monitoring Service",
				"Monthly",1000);

		// Users are stored before anything reads their IDs, because the table configurations,
		// pumps, meters, messages, AuthTasks and UserGroups below are built from getId().
		manager.store(lockID, gp1);
		manager.store(lockID, gp2);
		// Each practitioner gets one default patient-table layout keyed by their ID, which is why
		// these calls follow the practitioner stores. Patients get none.
		manager.storeAll(lockID, new ArrayList<Persistable>(getDefaultTableConfigs(gp1.getId())));
		manager.storeAll(lockID, new ArrayList<Persistable>(getDefaultTableConfigs(gp2.getId())));
		manager.store(lockID, p1);
		manager.store(lockID, p2);
		manager.store(lockID, p3);
		manager.store(lockID, p4);
		// Each pump and meter is a row of its own, keyed by its patient's stored ID (which
		// replaces the one it was made with).
		pump1.setPatientID(p1.getId());
		gm1.setPatientID(p1.getId());
		pump2.setPatientID(p2.getId());
		gm2.setPatientID(p2.getId());
		pump3.setPatientID(p3.getId());
		gm3.setPatientID(p3.getId());
		// All six device rows go in one storeAll after their patient IDs are set.
		manager.storeAll(lockID, new ArrayList<Persistable>(Arrays.asList(pump1, gm1, pump2, gm2, pump3, gm3)));
		manager.store(lockID, g1);
		manager.store(lockID, g2);
		manager.store(lockID, s);

		// The administrator logs in as admin with password admin, set up the same way as the
		// practitioners.
		Administrator a = new Administrator("Jordan", "Hale");

		char[] adminCP = { 'a', 'd', 'm', 'i', 'n' };
		char[] adminHash = Utils.hash(adminCP);
		UsernamePassword adminUP = new UsernamePassword("admin", adminHash);
		a.setUsernamePassword(adminUP);
		// The administrator gets g1 through setGroups and is later put in both groups by UserGroup
		// rows at the end of main.
		a.setGroups(g1Array);

		// Stored before the messages and AuthTasks so that a.getId() is available below.
		manager.store(lockID, a);

		// Each message has one recipient entry of type GROUP_PRACTITIONERS keyed by a patient's
		// ID: p1 for the first message and p2 for the second.
		ArrayList<Recipient> message1Recipients = new ArrayList<Recipient>();
		message1Recipients.add(new Recipient(RecipientType.GROUP_PRACTITIONERS,
				p1.getId()));

		ArrayList<Recipient> message2Recipients = new ArrayList<Recipient>();
		message2Recipients.add(new Recipient(RecipientType.GROUP_PRACTITIONERS,
				p2.getId()));

		// Message times are now minus a number of days in milliseconds, computed in int. Ten days
		// is 864,000,000 and 20 days is 1,728,000,000, both below Integer.MAX_VALUE, but the same
		// expression would overflow beyond about 24.8 days. The sender is gp1, given both by ID
		// and by toString text.
		PatientMessage m1 = new PatientMessage(message1Recipients,
				System.currentTimeMillis() - 10 * 24 * 60 * 60 * 1000, gp1
						.getId(), gp1.toString(), "Patient feeling unwell");
		PatientMessage m2 = new PatientMessage(message2Recipients,
				System.currentTimeMillis() - 20 * 24 * 60 * 60 * 1000, gp1
						.getId(), gp1.toString(), "BGL too high on Wednesday");
		manager.store(lockID, m1);
		manager.store(lockID, m2);

		// Each user gets the minimum task set for their role, keyed by stored ID; p4 gets patient
		// tasks even though it is not active.
		AuthTasks authTasksP1 = AuthTasks.getMinimumPatientAuthTasks(p1.getId());
		AuthTasks authTasksP2 = AuthTasks.getMinimumPatientAuthTasks(p2.getId());
		AuthTasks authTasksP3 = AuthTasks.getMinimumPatientAuthTasks(p3.getId());
		AuthTasks authTasksP4 = AuthTasks.getMinimumPatientAuthTasks(p4.getId());

		AuthTasks authTasksGP1 = AuthTasks.getMinimumPractitionerAuthTasks(gp1.getId());
		AuthTasks authTasksGP2 = AuthTasks.getMinimumPractitionerAuthTasks(gp2.getId());

		AuthTasks authTasksC1 = AuthTasks.getMinimumConsultantAuthTasks(c.getId());

		AuthTasks authTasksA1 = AuthTasks.getMinimumAdministratorAuthTasks(a
				.getId());

		manager.store(lockID, authTasksP1);
		manager.store(lockID, authTasksP2);
		manager.store(lockID, authTasksP3);
		manager.store(lockID, authTasksP4);
		manager.store(lockID, authTasksGP1);
		manager.store(lockID, authTasksGP2);
		manager.store(lockID, authTasksC1);
		manager.store(lockID, authTasksA1);

		// Timed readings for p1 to p3; which kinds each patient gets is decided inside
		// insertPatientReadings. oneDayOnly is false on this path, so pulse and HbA1c readings are
		// included.
		insertPatientReadings(manager, p1, p2, p3, lockID);

		// One weight and one height for each hand-built patient, all stamped with the current time
		// and entered manually; p4 gets none.
		WeightReading p1WR = new WeightReading(p1, System.currentTimeMillis(),
				64.3, EntryMethod.MANUAL);
		manager.store(lockID, p1WR);
		HeightReading p1HR = new HeightReading(p1, System.currentTimeMillis(),
				1.59, EntryMethod.MANUAL);
		manager.store(lockID, p1HR);
		WeightReading p2WR = new WeightReading(p2, System.currentTimeMillis(),
				74.1, EntryMethod.MANUAL);
		manager.store(lockID, p2WR);
		HeightReading p2HR = new HeightReading(p2, System.currentTimeMillis(),
				1.63, EntryMethod.MANUAL);
		manager.store(lockID, p2HR);
		WeightReading p3WR = new WeightReading(p3, System.currentTimeMillis(),
				86.2, EntryMethod.MANUAL);
		manager.store(lockID, p3WR);
		HeightReading p3HR = new HeightReading(p3, System.currentTimeMillis(),
				1.80, EntryMethod.MANUAL);
		manager.store(lockID, p3HR);

		// Among the timed data, only the blood glucose profiles cover p4.
		insertBloodGlucoseProfiles(p1, manager, lockID);
		insertBloodGlucoseProfiles(p2, manager, lockID);
		insertBloodGlucoseProfiles(p3, manager, lockID);
		insertBloodGlucoseProfiles(p4, manager, lockID);

		// Printed to standard output, while the rest of the progress goes to the logger.
		System.out.println(p1.toString());

		// Reads back p1's pulse readings through a filter on patientID. thePatientID is declared
		// as an int parameter and bound to p1.getId(), and each result is logged at debug level.
		ArrayList<PulseRateReading> prArray = manager.retrieveAll(lockID,
				PulseRateReading.class, "patientID == thePatientID", null,
				null, -1, -1, "int thePatientID", p1.getId());
		logger.info("Retrieved " + prArray.size() + " objects");

		for (PulseRateReading pr : prArray) {
			logger.debug(pr.toString());
		}

		// Each UserGroup row pairs a user ID with a group ID; gp2 and the administrator each
		// appear in both groups.
		UserGroup ug1 = new UserGroup(p1.getId(), g1.getId());
		manager.store(lockID, ug1);
		UserGroup ug2 = new UserGroup(p2.getId(), g1.getId());
		manager.store(lockID, ug2);
		UserGroup ug3 = new UserGroup(p3.getId(), g2.getId());
		manager.store(lockID, ug3);
		UserGroup ug4 = new UserGroup(p4.getId(), g2.getId());
		manager.store(lockID, ug4);
		UserGroup ug5 = new UserGroup(gp1.getId(), g1.getId());
		manager.store(lockID, ug5);
		UserGroup ug6 = new UserGroup(gp2.getId(), g1.getId());
		manager.store(lockID, ug6);
		UserGroup ug7 = new UserGroup(gp2.getId(), g2.getId());
		manager.store(lockID, ug7);
		UserGroup ug8 = new UserGroup(a.getId(), g1.getId());
		manager.store(lockID, ug8);
		UserGroup ug9 = new UserGroup(a.getId(), g2.getId());
		manager.store(lockID, ug9);

		// Runs last, under the same lock, so the extra patients are stored after every hand-built
		// record.
		createAdditionalPatients(manager, lockID, g1);

		// Reached only when every step above finished without an exception.
		manager.releaseLock(lockID);

		logger.info("Test environment created.");
	}

	/**
	 * Stores 40 patients (i from 10 to 49) with username and password both equal to i.
	 */
	private static void createAdditionalPatients(RecordsManager manager,
			int lockID, Group g) throws InvalidLockIDException {
		logger.info("Creating 40 additional test patients.");
		int i = 10;
		// Each pass stores the patient first so that p.getId() is set before its AuthTasks and its
		// UserGroup row in g are built; from main, g is g1. Example: i = 27 stores Patient Test27
		// with login 27 and password 27.
		for (i = 10; i < 50; i++) {
			logger.debug("Creating test patient #" + i);
			Patient p = createPatient("Patient", "Test" + i, i);
			// Unlike p4, each of these patients is set active.
			p.setActive(true);
			manager.store(lockID, p);
			AuthTasks authTasksP4 = AuthTasks.getMinimumPatientAuthTasks(p.getId());
			manager.store(lockID, authTasksP4);
			UserGroup ug = new UserGroup(p.getId(), g.getId());
			manager.store(lockID, ug);
		}
		logger.info("Completed creating additional test patients.");
	}

	/**
	 * Builds an unsaved patient whose username is i in decimal and whose password hash is
	 * Utils.hash of the same digits; i = 4 gives username 4 and password 4. It sets nothing else,
	 * the active flag included. If hashing throws, it logs the error and returns null.
	 */
	private static Patient createPatient(String forename, String surname, int i) {
		Patient p = new Patient(forename, surname);
		char[] h;
		try {
			h = Utils.hash(String.valueOf(i).toCharArray());
		} catch (Exception e) {
			logger.error("Unhandled exception. Aborting.", e);
			return null;
		}
		UsernamePassword p_up = new UsernamePassword(String.valueOf(i), h);
		p.setUsernamePassword(p_up);
		return p;
	}

	/**
	 * Decides which reading kinds each patient gets. p1 receives every kind, p2 all but pulse,
	 * fast bolus and background bolus, and p3 only pulse, blood glucose, fast bolus and background
	 * bolus. Pulse and HbA1c are skipped when oneDayOnly is set, because their times come from
	 * fixed values or from their own 360-month range, not from startTime and stopTime.
	 */
	private static void insertPatientReadings(RecordsManager manager, Patient p1, Patient p2, Patient p3, int lockID) throws InvalidLockIDException {

	    if (!oneDayOnly) {
	    	insertPulseRateReadings(manager, p1,0, lockID);
	    	// p3's pulse times are shifted by 10 ms, so they do not coincide with p1's.
	    	insertPulseRateReadings(manager, p3,10, lockID);
	    }
	    
	    insertBloodGlucoseReadings(manager, p1, lockID);
	    insertBloodGlucoseReadings(manager, p2, lockID);
	    insertBloodGlucoseReadings(manager, p3, lockID);
	    
	    insertInsulinBasalReadings(manager, p1, lockID);
	    insertInsulinBasalReadings(manager, p2, lockID);
	    
	    insertInsulinFoodBolusReadings(manager, p1, lockID);
	    insertInsulinCorrBolusReadings(manager, p1, lockID);
	    insertInsulinExtBolusReadings(manager, p1, lockID);
	    insertInsulinMultiwaveBolusReadings(manager, p1, lockID);
	    
	    insertInsulinFoodBolusReadings(manager, p2, lockID);
	    insertInsulinCorrBolusReadings(manager, p2, lockID);
	    insertInsulinExtBolusReadings(manager, p2, lockID);
	    insertInsulinMultiwaveBolusReadings(manager, p2, lockID);
	    
	    if (!oneDayOnly) {
	    	insertHbA1cReadings(manager, p1, lockID);
	    	insertHbA1cReadings(manager, p2, lockID);
	    }
	    
	    insertCarbohydrateReadings(manager, p1, lockID);
	    insertCarbohydrateReadings(manager, p2, lockID);
	    
	    insertChartAnnotations(manager, p1, lockID);
	    insertChartAnnotations(manager, p2, lockID);
	    
	    insertInsulinFastBolusReadings(manager, p1, lockID);
	    insertInsulinFastBolusReadings(manager, p3, lockID);
	    
	    insertInsulinBGBolusReadings(manager, p1, lockID);
	    insertInsulinBGBolusReadings(manager, p3, lockID);
	}
	
	/**
	 * Stores one profile every five days across the window, each made of a target, a minimum and a
	 * maximum reading that share the profile's time. With the default 90-day window, t runs
	 * through start plus 0, 5, ..., 85 days, giving 18 profiles per patient.
	 */
	private static void insertBloodGlucoseProfiles(Patient p, RecordsManager manager, int lockID) throws InvalidLockIDException {

		logger.debug("insertBGPs: called.");
	    
	    ArrayList<Persistable> l = new ArrayList<Persistable>();
	    long addTime = oneHour * 24 * 5;
	    
	    logger.debug("insertBGPs: startTime: " + startTime + "  :: stopTime: " + stopTime + "  :: addTime: " + addTime);
	    
	    long t = startTime;
	    int count = 0;
	    while (t < stopTime) {
	    	double minBG = 5 + rnd.nextInt(5);
	    	// minBG is 5 to 9 and maxBG is minBG plus 3 to 7, so 8 to 16. Since the target is at
	    	// most minBG + 1, the maximum is above both the minimum and the target in every
	    	// profile.
	    	double maxBG = minBG + 3 + rnd.nextInt(5);
	    	double targetBG = minBG + rnd.nextInt(2);
            	    	
	    	BloodGlucoseProfileReading minBGPR = new BloodGlucoseProfileReading(p, t, minBG, EntryMethod.MANUAL);
	    	BloodGlucoseProfileReading maxBGPR = new BloodGlucoseProfileReading(p, t, maxBG, EntryMethod.MANUAL);
	    	BloodGlucoseProfileReading targetBGPR = new BloodGlucoseProfileReading(p, t, targetBG, EntryMethod.MANUAL);
	    	// Only the profile goes into the list; its three readings are passed into it and are
	    	// not added to the list on their own.
	    	BloodGlucoseProfile bgp = new BloodGlucoseProfile(p, t, targetBGPR, minBGPR, maxBGPR);
	    	l.add(bgp);
	    	
	        logger.debug("insertBGPs: Patient: " + p.getId() + " :: t: " + t + " :: v min: " + minBG + " :: v max: " + maxBG + ":: v target: " + targetBG);
	        
	        t += addTime;
	        count++;
	    }
	    // One storeAll per patient for all of that patient's profiles.
	    manager.storeAll(lockID, l);
	    logger.info("Inserted " + count + " Blood Glucose Profiles for patient " + p.getId());
	    
	}
	
	/**
	 * Moves the shared window to the last 24 hours and sets oneDayOnly before generating anything,
	 * so every window-based insert method sees the new range. The patients are found by usernames
	 * 1, 2 and 3, which exist only after a full run. With the 12-hour step, for example, each
	 * patient gets 2 blood glucose readings.
	 */
	private static void addOneDay(RecordsManager manager, int lockID) throws InvalidLockIDException {
		
		logger.info("Adding one day of readings to each patient");
		oneDayOnly = true;
		// 24 * 60 * 60 * 1000 is 86,400,000 and fits in int.
		startTime = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
		stopTime = System.currentTimeMillis();
		
		logger.info("startTime: " + startTime + " :: " + new Date(startTime));
		logger.info("stopTime: " + stopTime + " :: " + new Date(stopTime));
		
		// Each patient not found is reported at error level.
		Patient p1 = (Patient) getUserByUsername("1", Patient.class, manager, lockID);
		if (p1 == null) {
			logger.error("patient 1 is null.");
		}
		Patient p2 = (Patient) getUserByUsername("2", Patient.class, manager, lockID);
		if (p2 == null) {
			logger.error("patient 2 is null.");
		}
		Patient p3 = (Patient) getUserByUsername("3", Patient.class, manager, lockID);
		if (p3 == null) {
			logger.error("patient 3 is null.");
		}
		
		insertPatientReadings(manager, p1, p2, p3, lockID);
		logger.info("One day of readings added to each patient.");
		
	}
	
	/**
	 * Looks up the UsernamePassword row with the given username, using a query range of 0 to 1 so
	 * at most the first match comes back. It then finds the users of the given type whose
	 * usernamePassword field equals that object. A user is returned only when exactly one matches
	 * and the type's canonical name ends in Patient, Practitioner or Administrator; any other
	 * count or type yields null.
	 */
	private static User getUserByUsername(String username, Class<? extends User> type, RecordsManager manager, int lockID)
			throws InvalidLockIDException {

		ArrayList<UsernamePassword> passwordArray = manager.retrieveAll(
				lockID, UsernamePassword.class,
				"username == theUsername", null, null, 0, 1,
				"String theUsername", username);

		UsernamePassword thePassword = passwordArray.get(0);

		// The second query binds a UsernamePassword object, so that class is named in the import
		// string passed with the filter.
		@SuppressWarnings("unchecked")
		ArrayList<Persistable> theUserList = manager
				.retrieveAll(
						lockID,
						type,
						"usernamePassword == theUP",
						"import org.galvilio.security.UsernamePassword", null, 0,
						-1, "UsernamePassword theUP", thePassword);

		if (theUserList != null) {
			if (theUserList.size() == 1) {
				Persistable theUserPersistable = theUserList.get(0);
				// The cast is chosen by name suffix, so a Consultant, or any other User subtype,
				// falls through to null even when found.
				if (type.getCanonicalName().endsWith("Patient")) {
					return ((Patient) theUserPersistable);
				} else if (type.getCanonicalName().endsWith("Practitioner")) {
					return ((Practitioner) theUserPersistable);
				} else if (type.getCanonicalName().endsWith("Administrator")) {
					return ((Administrator) theUserPersistable);
				}
			}
		}
		return null;
	}
	
	/**
	 * The user's one table layout, named "Default Table", with four columns, sorted ascending by
	 * column 0.
	 */
	public static ArrayList<org.galvilio.shared.AbstractPatientTableConfiguration> getDefaultTableConfigs(int userID) {
        ArrayList<org.galvilio.shared.AbstractPatientTableConfiguration> myTableConfigs = new ArrayList<org.galvilio.shared.AbstractPatientTableConfiguration>();

        AbstractPatientTableConfiguration myTableConfig = new AbstractPatientTableConfiguration();
        myTableConfig.setName("Default Table");
        // Columns are fully qualified class names in display order, and sort column 0 is the first
        // of them, the IDTableColumn entry.
        myTableConfig.setColumns(new String[] {
        		"org.galvilio.clients.gp.patienttable.displaycolumns.IDTableColumn",
        		"org.galvilio.clients.gp.patienttable.displaycolumns.SurnameTableColumn",
                "org.galvilio.clients.gp.patienttable.displaycolumns.ForenameTableColumn",
                "org.galvilio.clients.gp.patienttable.displaycolumns.BGTargetTableColumn"});
        // Every layout built here has ID 0; only userID differs between the gp1 and gp2 layouts.
        myTableConfig.setID(0);
        myTableConfig.setUserID(userID);
        myTableConfig.setSortColumn(0);
        // SortOrder is the Swing enum from javax.swing.
        myTableConfig.setSortOrder(SortOrder.ASCENDING);
        myTableConfigs.add(myTableConfig);

        // A new one-entry list is returned on each call.
        return myTableConfigs;
    }
	
	/**
	 * Parses s as the reading's short value and l as a long time, then adds patientIDIncrement; l
	 * = 1187691251000 with an increment of 10 gives 1187691251010. A non-numeric s or l, or an s
	 * outside short range, throws NumberFormatException. The reading is marked AUTOMATIC and
	 * logged with its patient at debug level.
	 */
	private static PulseRateReading createPulseRateReading(String i,
			String s, String r, int p, String l,
			String errorLog, Patient p1, int patientIDIncrement) {
		long l2 = Long.parseLong(l);
		long l3 = l2 + patientIDIncrement;
		PulseRateReading prw = new PulseRateReading(p1, l3, Short
				.parseShort(s), EntryMethod.AUTOMATIC);
		logger.debug(prw.toString() + " " + p1.toString());
		return prw;
	}

	private static void insertPulseRateReadings(RecordsManager manager, Patient p, int patientIDIncrement, int lockID) throws InvalidLockIDException {

		ArrayList<Persistable> pulseRateReadingsArray = new ArrayList<Persistable>();
		
		// Fixed test readings two seconds apart; each timestamp is shifted by patientIDIncrement milliseconds
		
		PulseRateReading prw1 = createPulseRateReading("2015","96","PR",0,"1187691251000","BPM",p,patientIDIncrement);
		// The 100 readings run from the first time to the last over 198 seconds, with values
		// between 67 and 108.
		pulseRateReadingsArray.add(prw1);
		PulseRateReading prw2 = createPulseRateReading("2026","98","PR",0,"1187691253000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw2);
		PulseRateReading prw3 = createPulseRateReading("2027","99","PR",0,"1187691255000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw3);
		PulseRateReading prw4 = createPulseRateReading("2028","100","PR",0,"1187691257000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw4);
		PulseRateReading prw5 = createPulseRateReading("2029","101","PR",0,"1187691259000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw5);
		PulseRateReading prw6 = createPulseRateReading("2030","101","PR",0,"1187691261000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw6);
		PulseRateReading prw7 = createPulseRateReading("2041","101","PR",0,"1187691263000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw7);
		PulseRateReading prw8 = createPulseRateReading("2042","100","PR",0,"1187691265000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw8);
		PulseRateReading prw9 = createPulseRateReading("2043","100","PR",0,"1187691267000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw9);
		PulseRateReading prw10 = createPulseRateReading("2044","101","PR",0,"1187691269000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw10);
		PulseRateReading prw11 = createPulseRateReading("2045","102","PR",0,"1187691271000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw11);
		PulseRateReading prw12 = createPulseRateReading("2056","102","PR",0,"1187691273000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw12);
		PulseRateReading prw13 = createPulseRateReading("2057","103","PR",0,"1187691275000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw13);
		PulseRateReading prw14 = createPulseRateReading("2058","104","PR",0,"1187691277000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw14);
		PulseRateReading prw15 = createPulseRateReading("2059","106","PR",0,"1187691279000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw15);
		PulseRateReading prw16 = createPulseRateReading("2060","108","PR",0,"1187691281000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw16);
		PulseRateReading prw17 = createPulseRateReading("2071","106","PR",0,"1187691283000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw17);
		PulseRateReading prw18 = createPulseRateReading("2072","105","PR",0,"1187691285000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw18);
		PulseRateReading prw19 = createPulseRateReading("2073","102","PR",0,"1187691287000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw19);
		PulseRateReading prw20 = createPulseRateReading("2074","100","PR",0,"1187691289000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw20);
		PulseRateReading prw21 = createPulseRateReading("2075","95","PR",0,"1187691291000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw21);
		PulseRateReading prw22 = createPulseRateReading("2086","94","PR",0,"1187691293000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw22);
		PulseRateReading prw23 = createPulseRateReading("2087","94","PR",0,"1187691295000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw23);
		PulseRateReading prw24 = createPulseRateReading("2088","94","PR",0,"1187691297000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw24);
		PulseRateReading prw25 = createPulseRateReading("2089","93","PR",0,"1187691299000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw25);
		PulseRateReading prw26 = createPulseRateReading("2090","92","PR",0,"1187691301000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw26);
		PulseRateReading prw27 = createPulseRateReading("2101","92","PR",0,"1187691303000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw27);
		PulseRateReading prw28 = createPulseRateReading("2102","93","PR",0,"1187691305000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw28);
		PulseRateReading prw29 = createPulseRateReading("2103","92","PR",0,"1187691307000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw29);
		PulseRateReading prw30 = createPulseRateReading("2104","90","PR",0,"1187691309000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw30);
		PulseRateReading prw31 = createPulseRateReading("2105","89","PR",0,"1187691311000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw31);
		PulseRateReading prw32 = createPulseRateReading("2116","87","PR",0,"1187691313000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw32);
		PulseRateReading prw33 = createPulseRateReading("2117","84","PR",0,"1187691315000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw33);
		PulseRateReading prw34 = createPulseRateReading("2118","81","PR",0,"1187691317000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw34);
		PulseRateReading prw35 = createPulseRateReading("2119","78","PR",0,"1187691319000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw35);
		PulseRateReading prw36 = createPulseRateReading("2120","77","PR",0,"1187691321000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw36);
		PulseRateReading prw37 = createPulseRateReading("2131","77","PR",0,"1187691323000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw37);
		PulseRateReading prw38 = createPulseRateReading("2132","76","PR",0,"1187691325000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw38);
		PulseRateReading prw39 = createPulseRateReading("2133","76","PR",0,"1187691327000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw39);
		PulseRateReading prw40 = createPulseRateReading("2134","76","PR",0,"1187691329000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw40);
		PulseRateReading prw41 = createPulseRateReading("2135","75","PR",0,"1187691331000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw41);
		PulseRateReading prw42 = createPulseRateReading("2146","74","PR",0,"1187691333000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw42);
		PulseRateReading prw43 = createPulseRateReading("2147","73","PR",0,"1187691335000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw43);
		PulseRateReading prw44 = createPulseRateReading("2148","74","PR",0,"1187691337000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw44);
		PulseRateReading prw45 = createPulseRateReading("2149","74","PR",0,"1187691339000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw45);
		PulseRateReading prw46 = createPulseRateReading("2150","82","PR",0,"1187691341000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw46);		
		PulseRateReading prw47 = createPulseRateReading("2161","80","PR",0,"1187691343000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw47);
		PulseRateReading prw48 = createPulseRateReading("2162","80","PR",0,"1187691345000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw48);
		PulseRateReading prw49 = createPulseRateReading("2163","81","PR",0,"1187691347000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw49);
		PulseRateReading prw50 = createPulseRateReading("2164","80","PR",0,"1187691349000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw50);
		PulseRateReading prw51 = createPulseRateReading("2165","79","PR",0,"1187691351000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw51);
		PulseRateReading prw52 = createPulseRateReading("2176","79","PR",0,"1187691353000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw52);
		PulseRateReading prw53 = createPulseRateReading("2177","77","PR",0,"1187691355000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw53);
		PulseRateReading prw54 = createPulseRateReading("2178","74","PR",0,"1187691357000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw54);
		PulseRateReading prw55 = createPulseRateReading("2179","72","PR",0,"1187691359000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw55);
		PulseRateReading prw56 = createPulseRateReading("2180","71","PR",0,"1187691361000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw56);
		PulseRateReading prw57 = createPulseRateReading("2191","71","PR",0,"1187691363000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw57);
		PulseRateReading prw58 = createPulseRateReading("2192","70","PR",0,"1187691365000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw58);
		PulseRateReading prw59 = createPulseRateReading("2193","69","PR",0,"1187691367000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw59);		
		PulseRateReading prw60 = createPulseRateReading("2194","68","PR",0,"1187691369000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw60);
		PulseRateReading prw61 = createPulseRateReading("2195","68","PR",0,"1187691371000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw61);
		PulseRateReading prw62 = createPulseRateReading("2206","68","PR",0,"1187691373000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw62);
		PulseRateReading prw63 = createPulseRateReading("2207","68","PR",0,"1187691375000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw63);
		PulseRateReading prw64 = createPulseRateReading("2208","68","PR",0,"1187691377000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw64);
		PulseRateReading prw65 = createPulseRateReading("2209","69","PR",0,"1187691379000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw65);
		PulseRateReading prw66 = createPulseRateReading("2210","68","PR",0,"1187691381000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw66);
		PulseRateReading prw67 = createPulseRateReading("2221","67","PR",0,"1187691383000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw67);
		PulseRateReading prw68 = createPulseRateReading("2222","67","PR",0,"1187691385000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw68);
		PulseRateReading prw69 = createPulseRateReading("2223","67","PR",0,"1187691387000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw69);
		PulseRateReading prw70 = createPulseRateReading("2224","68","PR",0,"1187691389000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw70);
		PulseRateReading prw71 = createPulseRateReading("2225","68","PR",0,"1187691391000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw71);
		PulseRateReading prw72 = createPulseRateReading("2236","67","PR",0,"1187691393000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw72);
		PulseRateReading prw73 = createPulseRateReading("2237","67","PR",0,"1187691395000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw73);
		PulseRateReading prw74 = createPulseRateReading("2238","67","PR",0,"1187691397000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw74);
		PulseRateReading prw75 = createPulseRateReading("2239","68","PR",0,"1187691399000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw75);
		PulseRateReading prw76 = createPulseRateReading("2240","69","PR",0,"1187691401000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw76);
		PulseRateReading prw77 = createPulseRateReading("2251","71","PR",0,"1187691403000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw77);
		PulseRateReading prw78 = createPulseRateReading("2252","69","PR",0,"1187691405000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw78);
		PulseRateReading prw79 = createPulseRateReading("2253","70","PR",0,"1187691407000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw79);
		PulseRateReading prw80 = createPulseRateReading("2254","70","PR",0,"1187691409000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw80);
		PulseRateReading prw81 = createPulseRateReading("2255","71","PR",0,"1187691411000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw81);
		PulseRateReading prw82 = createPulseRateReading("2266","73","PR",0,"1187691413000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw82);
		PulseRateReading prw83 = createPulseRateReading("2267","75","PR",0,"1187691415000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw83);
		PulseRateReading prw84 = createPulseRateReading("2268","73","PR",0,"1187691417000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw84);
		PulseRateReading prw85 = createPulseRateReading("2269","71","PR",0,"1187691419000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw85);
		PulseRateReading prw86 = createPulseRateReading("2270","70","PR",0,"1187691421000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw86);
		PulseRateReading prw87 = createPulseRateReading("2281","72","PR",0,"1187691423000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw87);
		PulseRateReading prw88 = createPulseRateReading("2282","72","PR",0,"1187691425000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw88);
		PulseRateReading prw89 = createPulseRateReading("2283","72","PR",0,"1187691427000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw89);
		PulseRateReading prw90 = createPulseRateReading("2284","71","PR",0,"1187691429000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw90);	
		PulseRateReading prw91 = createPulseRateReading("2285","70","PR",0,"1187691431000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw91);
		PulseRateReading prw92 = createPulseRateReading("2296","74","PR",0,"1187691433000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw92);
		PulseRateReading prw93 = createPulseRateReading("2297","75","PR",0,"1187691435000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw93);
		PulseRateReading prw94 = createPulseRateReading("2298","75","PR",0,"1187691437000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw94);
		PulseRateReading prw95 = createPulseRateReading("2299","75","PR",0,"1187691439000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw95);
		PulseRateReading prw96 = createPulseRateReading("2300","75","PR",0,"1187691441000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw96);
		PulseRateReading prw97 = createPulseRateReading("2311","75","PR",0,"1187691443000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw97);
		PulseRateReading prw98 = createPulseRateReading("2312","75","PR",0,"1187691445000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw98);
		PulseRateReading prw99 = createPulseRateReading("2313","75","PR",0,"1187691447000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw99);	
		PulseRateReading prw100 = createPulseRateReading("2314","75","PR",0,"1187691449000","BPM",p,patientIDIncrement);
		pulseRateReadingsArray.add(prw100);

		// All 100 readings go in one storeAll. Calling this method again adds readings at the same
		// times, which addOneDay prevents through oneDayOnly.
		manager.storeAll(lockID, pulseRateReadingsArray);
		logger.info("Added pulse rate readings for patient: " + p.getId());
	}

	/**
	 * Stores one reading every 12 hours from startTime up to, but not including, stopTime, which
	 * gives 180 readings in the default 90-day window. Each value is a whole number from 5 to 11
	 * plus a fraction in [0, 1), so it lies in [5, 12).
	 */
	private static void insertBloodGlucoseReadings(RecordsManager manager, Patient p, int lockID) throws InvalidLockIDException {

		logger.debug("insertBGRs: called.");
	    
	    ArrayList<Persistable> l = new ArrayList<Persistable>();
	    long addTime = oneHour * 12;
	    
	    logger.debug("insertBGRs: startTime: " + startTime + "  :: stopTime: " + stopTime + "  :: addTime: " + addTime);
	    
	    long t = startTime;
	    int count = 0;
	    while (t < stopTime) {
	    	double v = (5 + rnd.nextInt(7)) + rnd.nextDouble();
	    	BloodGlucoseReading bgr = new BloodGlucoseReading(p, t, v, EntryMethod.AUTOMATIC, -1);
	        l.add(bgr);
	        logger.debug("insertBGRs: Patient: " + p.getId() + " :: t: " + t + " :: v: " + v);
	        t += addTime;
	        count++;
	    }
	    manager.storeAll(lockID, l);
	    logger.info("Inserted " + count + " Blood Glucose Readings for patient " + p.getId());
	}

	/**
	 * Stores a basal reading every 8 hours (270 in the default window) plus manually entered daily
	 * totals. tDaily starts one minute short of 24 hours after Utils.timeAtMidnightGMT(startTime).
	 * The first reading at or after tDaily writes the total so far, stamped with tDaily, resets it
	 * and moves tDaily on by a day.
	 */
	private static void insertInsulinBasalReadings(RecordsManager manager, Patient p, int lockID) throws InvalidLockIDException {

		logger.debug("insertIBRs: called.");
	    
	    ArrayList<Persistable> l = new ArrayList<Persistable>();
	    long addTime = oneHour * 8;
	    
	    logger.debug("insertIBRs: startTime: " + startTime + "  :: stopTime: " + stopTime + "  :: addTime: " + addTime);
	    
	    long t = startTime;
	    long tDaily = Utils.timeAtMidnightGMT(t) + (24 * oneHour) - (1000 * 60);
	    double dailyTotal = 0;
	    int count = 0;
	    int dailyCount = 0;
	    while (t < stopTime) {
	    	// Basal rates (U/h) lie in [0, 2.0), one reading every 8 hours, so up to three per
	    	// daily total; each rate runs the 8 hours to the next, and the total counts its units.
	    	double v = rnd.nextDouble() * 2.0;
	    	InsulinBasalReading ibr = new InsulinBasalReading(p, t, v, EntryMethod.AUTOMATIC, -1);
	        l.add(ibr);
	        logger.debug("insertIBRs: Patient: " + p.getId() + " :: t: " + t + " :: v: " + v);
	        // The check runs before the current reading is added, so that reading counts toward
	        // the next total. Example: readings 10, 18 and 26 hours past that midnight; the one at
	        // 26 hours is past tDaily (23 h 59 min) and writes the sum of the first two.
	        if (t >= tDaily) {
	        	InsulinBasalDailyTotalReading ibdtr = new InsulinBasalDailyTotalReading(p, tDaily, dailyTotal, EntryMethod.MANUAL);
	        	l.add(ibdtr);
	        	dailyTotal = 0;
	        	tDaily += (24 * oneHour);
	        	dailyCount++;
	        }
	        // A rate held for addTime adds v * 8 units, so v = 1.25 adds 10. v * addTime is a
	        // double, so dividing by oneHour keeps the fraction.
	        dailyTotal += v * addTime / oneHour;
	        t += addTime;
	        count++;
	    }
	    manager.storeAll(lockID, l);
	    logger.info("Inserted " + count + " Basal Readings for patient " + p.getId());
	    logger.info("Inserted " + dailyCount + " Basal Daily Total Readings for patient " + p.getId());
	}
	
	/**
	 * Uses the same day-total scheme as the basal method, but each reading is a whole dose from 1
	 * to 17 and the total simply adds v. Eight-hour steps give 270 readings in the default window.
	 */
	private static void insertInsulinFoodBolusReadings(RecordsManager manager, Patient p, int lockID) throws InvalidLockIDException {

		logger.debug("insertIFBoRs: called.");
	    
	    ArrayList<Persistable> l = new ArrayList<Persistable>();
	    long addTime = oneHour * 8;
	    
	    logger.debug("insertIFBoRs: startTime: " + startTime + "  :: stopTime: " + stopTime + "  :: addTime: " + addTime);
	    
	    long t = startTime;
	    // Same first-boundary formula and step as the basal method, so both write their daily
	    // totals at the same times.
	    long tDaily = Utils.timeAtMidnightGMT(t) + (24 * oneHour) - (1000 * 60);
	    double dailyTotal = 0;
	    int count = 0;
	    int dailyCount = 0;
	    while (t < stopTime) {
	    	double v = 1 + rnd.nextInt(17);
	    	InsulinBolusReading ibor = new InsulinBolusReading(p, t, v, EntryMethod.AUTOMATIC, 1, -1, InsulinType.FAST_ACTING);
	        l.add(ibor);
	        logger.debug("insertIFBoRs: Patient: " + p.getId() + " :: t: " + t + " :: v: " + v);
	        if (t >= tDaily) {
	        	InsulinBolusDailyTotalReading ibdtr = new InsulinBolusDailyTotalReading(p, tDaily, dailyTotal, EntryMethod.MANUAL);
	        	l.add(ibdtr);
	        	dailyTotal = 0;
	        	tDaily += (24 * oneHour);
	        	dailyCount++;
	        }
	        // Added after the boundary check, as in the basal method, so the dose that triggers a
	        // total opens the next day's sum.
	        dailyTotal += v;
	        t += addTime;
	        count++;
	    }
	    manager.storeAll(lockID, l);
	    logger.info("Inserted " + count + " Food Bolus Readings for patient " + p.getId());
	    logger.info("Inserted " + dailyCount + " Bolus Daily Total Readings for patient " + p.getId());
	}
	
	/**
	 * Same 8-hour grid and dose range as the food bolus but with no daily totals, and 6 where the
	 * food bolus passes 1. Both run for p1, so p1 gets two bolus readings at each 8-hour time.
	 */
	private static void insertInsulinFastBolusReadings(RecordsManager manager, Patient p, int lockID) throws InvalidLockIDException {

		logger.debug("insertIFaBoRs: called.");
	    
	    ArrayList<Persistable> l = new ArrayList<Persistable>();
	    long addTime = oneHour * 8;
	    
	    logger.debug("insertIFaBoRs: startTime: " + startTime + "  :: stopTime: " + stopTime + "  :: addTime: " + addTime);
	    
	    long t = startTime;
	    int count = 0;
	    while (t < stopTime) {
	    	double v = 1 + rnd.nextInt(17);
	    	InsulinBolusReading ibor = new InsulinBolusReading(p, t, v, EntryMethod.AUTOMATIC, 6, -1, InsulinType.FAST_ACTING);
	        l.add(ibor);
	        logger.debug("insertIFaBoRs: Patient: " + p.getId() + " :: t: " + t + " :: v: " + v);
	        t += addTime;
	        count++;
	    }
	    manager.storeAll(lockID, l);
	    logger.info("Inserted " + count + " Fast Bolus Readings for patient " + p.getId());
	}
	
	/**
	 * Same grid and dose range as the fast bolus, but with InsulinType.BACKGROUND and 5 in place
	 * of 6; it runs for p1 and p3.
	 */
	private static void insertInsulinBGBolusReadings(RecordsManager manager, Patient p, int lockID) throws InvalidLockIDException {

		logger.debug("insertIBgBoRs: called.");
	    
	    ArrayList<Persistable> l = new ArrayList<Persistable>();
	    long addTime = oneHour * 8;
	    
	    logger.debug("insertIBgBoRs: startTime: " + startTime + "  :: stopTime: " + stopTime + "  :: addTime: " + addTime);
	    
	    long t = startTime;
	    int count = 0;
	    while (t < stopTime) {
	    	double v = 1 + rnd.nextInt(17);
	    	InsulinBolusReading ibor = new InsulinBolusReading(p, t, v, EntryMethod.AUTOMATIC, 5, -1, InsulinType.BACKGROUND);
	        l.add(ibor);
	        logger.debug("insertIBgBoRs: Patient: " + p.getId() + " :: t: " + t + " :: v: " + v);
	        t += addTime;
	        count++;
	    }
	    manager.storeAll(lockID, l);
	    logger.info("Inserted " + count + " Background Bolus Readings for patient " + p.getId());
	}
	
	/**
	 * One reading a day with a dose from 1 to 12: 90 readings in the default window and one in
	 * one-day mode.
	 */
	private static void insertInsulinCorrBolusReadings(RecordsManager manager, Patient p, int lockID) throws InvalidLockIDException {

		logger.debug("insertIFBoRs: called.");
	    
	    ArrayList<Persistable> l = new ArrayList<Persistable>();
	    long addTime = oneHour * 24;
	    
	    logger.debug("insertIFBoRs: startTime: " + startTime + "  :: stopTime: " + stopTime + "  :: addTime: " + addTime);
	    
	    long t = startTime;
	    int count = 0;
	    while (t < stopTime) {
	    	double v = 1 + rnd.nextInt(12);
	    	InsulinBolusReading ibor = new InsulinBolusReading(p, t, v, EntryMethod.AUTOMATIC, 2, -1, InsulinType.FAST_ACTING);
	        l.add(ibor);
	        logger.debug("insertIFBoRs: Patient: " + p.getId() + " :: t: " + t + " :: v: " + v);
	        t += addTime;
	        count++;
	    }
	    manager.storeAll(lockID, l);
	    logger.info("Inserted " + count + " Insulin Corr Bolus Readings for patient " + p.getId());
	}
	
	/**
	 * The 55-hour step is not a whole number of days, so each reading lands at a different time of
	 * day. The default window is 2,160 hours, so t runs 0, 55, ..., 2,145 hours, giving 40
	 * readings of 1 to 12.
	 */
	private static void insertInsulinExtBolusReadings(RecordsManager manager, Patient p, int lockID) throws InvalidLockIDException {

		logger.debug("insertIFBoRs: called.");
	    
	    ArrayList<Persistable> l = new ArrayList<Persistable>();
	    long addTime = oneHour * 55;
	    
	    logger.debug("insertIFBoRs: startTime: " + startTime + "  :: stopTime: " + stopTime + "  :: addTime: " + addTime);
	    
	    long t = startTime;
	    int count = 0;
	    while (t < stopTime) {
	    	double v = 1 + rnd.nextInt(12);
	    	InsulinBolusReading ibor = new InsulinBolusReading(p, t, v, EntryMethod.AUTOMATIC, 3, -1, InsulinType.FAST_ACTING);
	        l.add(ibor);
	        logger.debug("insertIFBoRs: Patient: " + p.getId() + " :: t: " + t + " :: v: " + v);
	        t += addTime;
	        count++;
	    }
	    manager.storeAll(lockID, l);
	    logger.info("Inserted " + count + " Insulin Corr Bolus Readings for patient " + p.getId());
	}
	
	/**
	 * Same 55-hour step, dose range and count as the extended method, so for the same patient both
	 * produce readings at identical times; this one passes 4 where that one passes 3.
	 */
	private static void insertInsulinMultiwaveBolusReadings(RecordsManager manager, Patient p, int lockID) throws InvalidLockIDException {

		logger.debug("insertIFBoRs: called.");
	    
	    ArrayList<Persistable> l = new ArrayList<Persistable>();
	    long addTime = oneHour * 55;
	    
	    logger.debug("insertIFBoRs: startTime: " + startTime + "  :: stopTime: " + stopTime + "  :: addTime: " + addTime);
	    
	    long t = startTime;
	    int count = 0;
	    while (t < stopTime) {
	    	double v = 1 + rnd.nextInt(12);
	    	InsulinBolusReading ibor = new InsulinBolusReading(p, t, v, EntryMethod.AUTOMATIC, 4, -1, InsulinType.FAST_ACTING);
	        l.add(ibor);
	        logger.debug("insertIFBoRs: Patient: " + p.getId() + " :: t: " + t + " :: v: " + v);
	        t += addTime;
	        count++;
	    }
	    manager.storeAll(lockID, l);
	    logger.info("Inserted " + count + " Insulin Corr Bolus Readings for patient " + p.getId());
	}

	/**
	 * Does not use the shared window. Its own range runs from 360 thirty-day months before now up
	 * to now, one reading every three such months, giving 120 readings with whole values from 3 to
	 * 8.
	 */
	private static void insertHbA1cReadings(RecordsManager manager, Patient p, int lockID) throws InvalidLockIDException {

		logger.info("insertIFBoRs: called.");
	    
	    ArrayList<Persistable> l = new ArrayList<Persistable>();
	    long addTime = oneMonth * 3;
	    
	    long t = System.currentTimeMillis() - (360 * oneMonth);
	    // This local stopTime hides the static field, so the loop below never reads the shared
	    // window end.
	    long stopTime = System.currentTimeMillis();
	        
	    int count = 0;
	    while (t < stopTime) {
	    	double v = 3 + rnd.nextInt(6);
	    	HbA1cReading hba1cr = new HbA1cReading(p, t, v, EntryMethod.AUTOMATIC);
	        l.add(hba1cr);
	        logger.debug("insertHba1cRs: Patient: " + p.getId() + " :: t: " + t + " :: v: " + v);
	        t += addTime;
	        count++;
	    }
	    manager.storeAll(lockID, l);
	    logger.info("Inserted " + count + " HbA1c Readings for patient " + p.getId());
	}
	
	/**
	 * One reading a day from startTime with a value from 100 to 149: 90 in the default window.
	 * Only p1 and p2 call it.
	 */
	private static void insertCarbohydrateReadings(RecordsManager manager, Patient p, int lockID) throws InvalidLockIDException {

		logger.debug("insertCHORs: called.");
	    
	    ArrayList<Persistable> l = new ArrayList<Persistable>();
	    long addTime = oneHour * 24;
	    
	    long t = startTime;
	    int count = 0;
	    while (t < stopTime) {
	    	double v = 100 + rnd.nextInt(50);
	    	CarbohydrateReading chor = new CarbohydrateReading(p, t, v, EntryMethod.AUTOMATIC);
	        l.add(chor);
	        t += addTime;
	        count++;
	    }
	    manager.storeAll(lockID, l);
	    logger.info("Inserted " + count + " Carbohydrate Readings for patient " + p.getId());
	}

	/**
	 * Stores an annotation every 48 hours from startTime, keyed by p.getId() instead of the
	 * patient object. Numbering runs from count + 1, so the default window yields 45 annotations
	 * numbered 1 to 45, and a one-day run starts again at 1.
	 */
	private static void insertChartAnnotations(RecordsManager manager, Patient p, int lockID) throws InvalidLockIDException {

		logger.debug("insertCAs: called.");
	    
	    ArrayList<Persistable> l = new ArrayList<Persistable>();
	    long addTime = oneHour * 48;
	    
	    long t = startTime;
	    int count = 0;
	    while (t < stopTime) {
	    	String text = "This is annotation number " + ((count + 1) + "");
	    	ChartAnnotation ca = new ChartAnnotation(p.getId(), t, text);
	        l.add(ca);
	        t += addTime;
	        count++;
	    }
	    manager.storeAll(lockID, l);
	    logger.info("Inserted " + count + " Chart Annotations for patient " + p.getId());
	}
	
}
