package org.galvilio.server;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The database of the tests (galvilio_test): reads the test settings and empties every table but
 * the id sequences, so ids never repeat while a persistence manager factory is open.
 */
public class TestDatabase {

	public static final String SETTINGS = "src/test/resources/test-server.settings";

	public static void reset() throws Exception {
		// Must come first: connect reads the path from Settings.
		Settings.readConfig(SETTINGS);
		try (Connection c = connect(); Statement s = c.createStatement()) {
			ArrayList<String> tables = new ArrayList<String>();
			try (ResultSet rs = s.executeQuery("SHOW TABLES")) {
				while (rs.next()) {
					tables.add(rs.getString(1));
				}
			}
			// Off so tables that others reference by foreign key can be truncated in any order.
			s.execute("SET FOREIGN_KEY_CHECKS=0");
			for (String table : tables) {
				if (!table.equals("SEQUENCE_TABLE")) {
					// Backticks quote the table name.
					s.execute("TRUNCATE TABLE `" + table + "`");
				}
			}
			// Back on for anything else that runs on this session.
			s.execute("SET FOREIGN_KEY_CHECKS=1");
		}
	}

	/**
	 * A plain JDBC connection to the database the test settings name.
	 */
	public static Connection connect() throws Exception {
		Properties p = new Properties();
		try (FileReader r = new FileReader(Settings.JPOX_PROPERTIES_PATH)) {
			p.load(r);
		}
		// The same URL and credentials the JDO properties give the persistence manager.
		return DriverManager.getConnection(p.getProperty("javax.jdo.option.ConnectionURL"),
				p.getProperty("javax.jdo.option.ConnectionUserName"), p.getProperty("javax.jdo.option.ConnectionPassword"));
	}
}
