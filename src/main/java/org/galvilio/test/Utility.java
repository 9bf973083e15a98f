/*
 * Changes one account from the command line. It loads the config and logging, takes a
 * RecordsManager lock, parses --key=value options and looks up the account named by --user. It
 * then optionally inserts default patient table configs (--tableConfigs, practitioners only) and
 * sets a new hashed password (--password). Lookup has two stages: first the UsernamePassword with
 * that username is found, then Patient, Practitioner and Administrator are searched in that order
 * for the user holding that record. Every helper uses the static recordsManager and lockID that
 * main sets, so helpers run only after the lock is acquired.
 */
package org.galvilio.test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.galvilio.log.LogSettings;
import org.galvilio.log.T4Log;
import org.galvilio.security.UsernamePassword;
import org.galvilio.server.InvalidLockIDException;
import org.galvilio.server.RecordsManager;
import org.galvilio.server.Settings;
import org.galvilio.shared.Administrator;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Practitioner;
import org.galvilio.shared.User;
import org.galvilio.shared.Utils;
import org.galvilio.utility.UtilityLibrary;

public class Utility
{
	private static RecordsManager recordsManager = null;
	private static int lockID = -1;
	
	private static final Logger logger = Logger.getLogger(Utility.class);
	
	private static void insertPatientTableConfigs(Practitioner practitioner) throws InvalidLockIDException {
		recordsManager.storeAll(lockID, new ArrayList<Persistable>(JDOCreateTestEnvironment.getDefaultTableConfigs(practitioner.getId())));
		System.out.println("Inserted patient table configs for user.");
	}
	
	private static void changePassword(User user, String newPassword) {
		user.getUsernamePassword().setPassword(newPassword);
		System.out.println("Password updated.");
	}
	
	@SuppressWarnings("unchecked")
	private static User getUserByUsername(String username) throws InvalidLockIDException {
		// Fetches at most one match (range 0 to 1); a username with no record yields null rather
		// than an error.
		ArrayList<Persistable> result = recordsManager.retrieveAll(lockID, UsernamePassword.class,
				"username == theUsername", null, null, 0, 1, "String theUsername", username);
		// Unknown username
		if (result == null || result.isEmpty()) {
			return null;
		}
		UsernamePassword up = (UsernamePassword) result.get(0);
		return getUserByUsername(up);
	}
	
	@SuppressWarnings("unchecked")
	private static User getUserByUsername(UsernamePassword up) throws InvalidLockIDException {
		User user = null;
		if ((user = getUserByUsername(up, Patient.class)) != null) {
			return user;
		} else if ((user = getUserByUsername(up, Practitioner.class)) != null) {
			return user;
		} else if ((user = getUserByUsername(up, Administrator.class)) != null) {
			return user;
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private static User getUserByUsername(UsernamePassword up, Class<? extends User> clazz) throws InvalidLockIDException {
		ArrayList<Persistable> result = recordsManager.retrieveAll(lockID, clazz,
				"usernamePassword == theUP", "import " + UsernamePassword.class.getCanonicalName(), null, 0, -1,
				"UsernamePassword theUP", up);
		// Exactly one match is required, and zero or several matches give null. The cast is chosen
		// by the class name's suffix, so a class whose name ends in none of the three falls
		// through to null.
		if (result != null && result.size() == 1) {
			Persistable user = result.get(0);
			if (clazz.getCanonicalName().endsWith("Patient")) {
				return (Patient) user;
			} else if (clazz.getCanonicalName().endsWith("Practitioner")) {
				return (Practitioner) user;
			} else if (clazz.getCanonicalName().endsWith("Administrator")) {
				return (Administrator) user;
			}
		}
		return null;
	}
	
	public static void main(String[] args) throws IOException, InvalidLockIDException
	{
		if (args.length < 1) {
			System.err.println ("Usage: Utility <config-file> <options>");
			System.exit (1);
		}
		
		// Load settings
		Settings.readConfig(args[0]);
		HashMap<String, String> options = null;
		
		if (Settings.LOG_SETTINGS_PATH != null) {
			try
			{
				LogSettings.readConfig(Settings.LOG_SETTINGS_PATH);
			}
			catch (IOException e)
			{
				System.err.println ("There was a problem loading the server configuration file.");
				e.printStackTrace();
			}
		}
		
		T4Log.initialiseLogs();
		
		recordsManager = new RecordsManager();
		lockID = recordsManager.acquireLock(Utility.class.getSimpleName());
		
		// The config path in args[0] is skipped by parseArgs because it does not start with --.
		options = UtilityLibrary.parseArgs(args);
		logger.debug(options);
		
		if (!options.containsKey("user")) {
			System.err.println("Required argument 'user' missing.");
			System.exit(1);
		}
		
		User user = getUserByUsername(options.get("user"));
		if (user == null) {
			System.err.println("Specified username is invalid.");
			System.exit(1);
		}
		
		if (options.containsKey("tableConfigs")) {
			if (!(user instanceof Practitioner)) {
				System.err.println("Insert patient table configs: Specified user is not a practitioner.");
				System.exit(1);
			}
			
			// Default configs are built for this practitioner's ID and stored in one storeAll call
			// under the held lock.
			insertPatientTableConfigs((Practitioner)user);
		}
		
		if (options.containsKey("password")) {
			// A bare --password with no value maps to null; the exception that toCharArray then
			// throws is caught below and logged, and the password stays unchanged.
			String newPw = options.get("password");
			String hashedPw = null;
			
			try
			{
				char[] pwArr = newPw.toCharArray();
				// The password is stored hashed; if hashing throws, the error is logged and the
				// password is left as it was.
				hashedPw = new String(Utils.hash(pwArr));
				changePassword(user, hashedPw);
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		
		
		
		recordsManager.releaseLock(lockID);
	}
}
