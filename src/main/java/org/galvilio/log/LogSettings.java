/*
 * Holds the logging options in static fields with defaults and overwrites them from a text file of
 * key=value lines. readConfig trims each line, skips lines starting with '#', splits on the first
 * '=' and passes the lowercased key and trimmed value to set, which matches it against the known
 * keys. Because the values live in shared static state, readConfig must run before
 * T4Logger.initialise reads them.
 */
package org.galvilio.log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Holds the logging settings, optionally read from a config file.
 */
public class LogSettings {
    
	// Default settings
    public static boolean LOG_TO_CONSOLE = false;
    public static boolean LOG_TO_FILE = false;
    public static String LOG_FILE_NAME_PATTERN = "server-%d.log";
    public static String LOG_PATTERN = "%d %5p [%10.10t] (%20.20C{1}:%4L) - %m%n";
    /**
     * Null means no log4j properties file, so T4Logger builds its appenders from the fields above
     * instead.
     */
    public static String CONFIG_FILE= null;
    
    public static void readConfig(String path) throws IOException {
		BufferedReader in = null;
		in = new BufferedReader(new FileReader(path));
		String line = null;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("#"))		// ignore lines starting with a hash
				continue;
			else if (line.indexOf("=") != -1) {
				// split on the first '=' only, so values may contain '=' or be empty
				String[] kv = line.split("=", 2);
				set(kv[0].trim().toLowerCase(), kv[1].trim());
			}
		}
		in.close();
    }

    private static void set(String key, String value) {
    	System.out.println("Setting "+key+" to "+value);
    	// Boolean.parseBoolean yields true only for "true" in any case, so "log-to-file = Yes"
    	// sets false; unknown keys are printed, not rejected.
    	if (key.equals("log-to-console"))
    		LOG_TO_CONSOLE = Boolean.parseBoolean(value);
    	else if (key.equals("log-to-file"))
    		LOG_TO_FILE = Boolean.parseBoolean(value);
        else if (key.equals("log-file-name-pattern"))
    		LOG_FILE_NAME_PATTERN = value;
    	else if (key.equals("log-pattern"))
    		LOG_PATTERN = value;
        else if (key.equals("config-file"))
        	CONFIG_FILE = value;
        else
        	System.out.println("Unknown key: "+key);
    }
}
