/*
 * Shared helpers for the command-line tools: they turn --key=value arguments into a map and load
 * the config and log settings before logging starts.
 */
package org.galvilio.utility;

import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.galvilio.log.LogSettings;
import org.galvilio.log.T4Log;
import org.galvilio.server.Settings;

public class UtilityLibrary
{
	private static final Logger logger = Logger.getLogger(UtilityLibrary.class);
	
	public static HashMap<String, String> parseArgs(String[] args)
	{
		HashMap<String, String> argMap = new HashMap<String, String>();

		for (int i = 0; i < args.length; i++) {
			if (!args[i].startsWith("--")) {
				logger.trace("parseArgs: Ignoring: " + args[i]);
				continue;
			}
			
			// Remove double-hyphen
			args[i] = args[i].substring(2);
			
			// Splits at the first equals sign: --a=b=c gives key a and value b=c, while --flag
			// maps to null; a repeated key keeps its last value.
			int equalsIndex = args[i].indexOf("=");
			String key, value;
			if (equalsIndex != -1) {
				key = args[i].substring(0, equalsIndex);
				value = args[i].substring(equalsIndex+1);
				logger.trace("parseArgs: Adding: " + key + " :: " + value);
				argMap.put(key, value);
			} else {
				logger.trace("parseArgs: Adding: " + args[i]);
				argMap.put(args[i], null);
			}
		}
		
		return argMap;
	}
	
	public static void loadSettings(String configPath)
	{
		try
		{
			Settings.readConfig(configPath);
		}
		catch (IOException e)
		{
			// Unlike the tools' own main methods, a failed config read is logged here and startup
			// continues.
			logger.error("Ignoring unhandled IOException.", e);
		}
		
		if (Settings.LOG_SETTINGS_PATH != null) 
		{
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
	}
}
