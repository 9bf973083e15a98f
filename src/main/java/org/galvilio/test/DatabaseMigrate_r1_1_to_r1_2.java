/*
 * Upgrades a database in two phases. It first runs the statements of a SQL script over a plain
 * JDBC connection built from the JDO properties file. Then, holding a RecordsManager lock, it
 * hashes every stored password, adds a recipient to each patient message based on its patient ID,
 * and stores a UserGroup link for each user's group. The three object steps share the static
 * recordsManager and lockID set in main.
 */
package org.galvilio.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.galvilio.log.LogSettings;
import org.galvilio.log.T4Log;
import org.galvilio.security.UsernamePassword;
import org.galvilio.server.RecordsManager;
import org.galvilio.server.Settings;
import org.galvilio.shared.Group;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Recipient;
import org.galvilio.shared.RecipientType;
import org.galvilio.shared.User;
import org.galvilio.shared.UserGroup;
import org.galvilio.shared.Utils;

public class DatabaseMigrate_r1_1_to_r1_2
{
	private static RecordsManager recordsManager = null;
	private static int lockID = -1;

	private static final Logger logger = Logger.getLogger(DatabaseMigrate_r1_1_to_r1_2.class);

	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("Usage: Utility <config-file> <options>");
			System.exit(1);
		}

		// Load settings
		Settings.readConfig(args[0]);

		if (Settings.LOG_SETTINGS_PATH != null)
		{
			try
			{
				LogSettings.readConfig(Settings.LOG_SETTINGS_PATH);
			}
			catch (IOException e)
			{
				System.err.println("There was a problem loading the server configuration file.");
				e.printStackTrace();
			}
		}

		T4Log.initialiseLogs();

		// The script runs to completion before any object is touched; a file or SQL error there
		// exits the program, so no object step runs.
		executeSQL("misc/migrate-1.1-to-1.2.sql");

		recordsManager = new RecordsManager();
		// Every retrieve and store call below passes this lock ID, so it must be set before the
		// three steps run.
		lockID = recordsManager.acquireLock("Utility");


		hashPasswords();
		migratePatientMessages();
		migrateGroups();

		recordsManager.releaseLock(lockID);
	}

	private static void executeSQL(String sqlFile)
	{
		try
		{
			Connection connection = makeDBConnection();
			BufferedReader in = new BufferedReader(new FileReader(sqlFile));
			String str;

			str = in.readLine();
			while (str != null)
			{
				// Each nonblank line not starting with -- is executed as one whole statement, so
				// every statement in the script must fit on a single line; comment markers later
				// in a line are not stripped.
				if (!str.equals("") && !str.startsWith("--"))
					connection.prepareStatement(str).execute();
				str = in.readLine();
			}
			in.close();
		}
		catch (FileNotFoundException e)
		{
			logger.error(e.toString());
			System.exit(1);
		}
		catch (IOException e)
		{
			logger.error(e.toString());
			System.exit(1);
		}
		catch (SQLException e)
		{
			// Any file or SQL error is logged and the program exits before the object migration.
			logger.error(e.toString());
			System.exit(1);
		}
	}

	/**
	 * Reads the URL, user name and password from the javax.jdo.option keys of the properties file
	 * at Settings.JPOX_PROPERTIES_PATH. A missing driver class is only logged; if no registered
	 * driver accepts the URL, getConnection throws SQLException, and executeSQL exits on it.
	 */
	private static Connection makeDBConnection() throws SQLException, FileNotFoundException, IOException
	{
		Connection connection = null;
		Properties prop = new Properties();
		prop.load(new FileReader(new File(Settings.JPOX_PROPERTIES_PATH)));

		// Load the JDBC driver
		try
		{
			Class.forName("org.gjt.mm.mysql.Driver");
		}
		catch (ClassNotFoundException e)
		{
			logger.error("Couldn't load JDBC driver");
		}

		String url = prop.getProperty("javax.jdo.option.ConnectionURL");
		String un = prop.getProperty("javax.jdo.option.ConnectionUserName");
		String pwd = prop.getProperty("javax.jdo.option.ConnectionPassword");
		connection = DriverManager.getConnection(url, un, pwd);
		return connection;
	}
	
	private static void hashPasswords() throws Exception
	{
		Iterator<Persistable> iter = recordsManager.retrieveAll(lockID, UsernamePassword.class, null, null, null, -1, -1, null).iterator();
		while (iter.hasNext())
		{
			UsernamePassword up = (UsernamePassword) iter.next();
			char[] password = up.getPasswordArr();
			logger.info("Hashing password");

			// Replaces the stored value with its hash, so this step must run only once per
			// database; a second run would hash the hash.
			up.setPassword(Utils.hash(password));
		}
	}
	
	private static void migratePatientMessages() throws Exception
	{
		Iterator<Persistable> iter = recordsManager.retrieveAll(lockID, PatientMessage.class, null, null, null, -1, -1, null).iterator();
		while (iter.hasNext())
		{
			PatientMessage pm = (PatientMessage) iter.next();
			int pid = pm.getPatientID();
			// A negative patient ID marks a message for a group's practitioners, and a
			// non-negative one marks a single user; the recipient ID is the absolute value, so -7
			// gives GROUP_PRACTITIONERS 7 and 12 gives USER 12.
			pm.getRecipients().add(new Recipient((pid < 0 ? RecipientType.GROUP_PRACTITIONERS : RecipientType.USER), Math.abs(pid)));
		}
	}

	private static void migrateGroups() throws Exception
	{
		Iterator<Persistable> iter = recordsManager.retrieveAll(lockID, User.class, null, null, null, -1, -1, null).iterator();
		while (iter.hasNext())
		{
			User u = (User) iter.next();
			Group g = u.getGroup();
			// Users without a group get no UserGroup link.
			if (u != null && g != null)
			{
				logger.debug("Migrating user " + u + " to group " + g);
				recordsManager.store(lockID, new UserGroup(u.getId(), g.getId()));
			}
		}
	}
}
