package org.galvilio.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sets up logging for a whole program from LogSettings; call it once, before any logging is done.
 */
public class T4Log {

	public static void initialiseLogs() {
		// Runs first, so it cannot reset the DataNucleus level set below.
		new T4Logger().initialise(T4Log.class.getName());
		// T4Logger switches off the categories of JPOX; its successor DataNucleus logs under
		// "DataNucleus" and is kept to warnings.
		if (LogSettings.CONFIG_FILE == null) {
			// Only done without a config file, so that a file's own DataNucleus settings are kept.
			Logger.getLogger("DataNucleus").setLevel(Level.WARN);
		}
	}
}
