/*
 * Gives chart code locale date and time formats converted from `SimpleDateFormat` patterns into
 * ChartDirector syntax, caching each after first use. It also loads a localized resource bundle
 * into a static field that `getString` reads. `initResources` must run before `getString`, or
 * every lookup returns "ERROR".
 */
package org.galvilio.clients.chart;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.galvilio.clients.I18N;

public class ChartUtils {
	
	private static final Logger logger = Logger.getLogger(ChartUtils.class);
	
	/**
	 * Filled on the first call only, so a locale change after that call is not reflected. There is
	 * no synchronization, so concurrent first calls may each compute the value.
	 */
	private static String cacheMediumDateFormat = null;

	private static String cacheMediumTimeFormat = null;
	
	public static String getLocaleMediumDateFormat() {
		if (cacheMediumDateFormat == null) {
			String localeFormat = I18N.getLocaleMediumDateFormat(); 
			cacheMediumDateFormat = convertToCDString(localeFormat); 
			logger.debug("getLocaleMediumDateFormat: Locale format: " + localeFormat + " :: CD format: " + cacheMediumDateFormat);
		}
		return cacheMediumDateFormat;
	}
	
	public static String getLocaleMediumTimeFormat() {
		if (cacheMediumTimeFormat == null) {
			String localeFormat = I18N.getLocaleMediumTimeFormat(); 
			cacheMediumTimeFormat = convertToCDString(localeFormat); 
			logger.debug("getLocaleMediumTimeFormat: Locale format: " + localeFormat + " :: CD format: " + cacheMediumTimeFormat);
		}
		return cacheMediumTimeFormat;
	}

	/**
	 * Converts a SimpleDateFormat pattern to a ChartDirector format string.
	 */
	private static String convertToCDString(String string) {
		// The order of the steps matters. Month letters go through the placeholder X and become
		// `m` only in the last step, after minutes have already turned from `m` into `n`.
		// Likewise, `w` is removed before weekday `E` becomes `w`. For example, `dd/MM/yyyy HH:mm`
		// becomes `dd/XX/yyyy` at the month step, then `hh:nn` for the time, then `dd/mm/yyyy
		// hh:nn` at the end.
		return string
		.replaceAll("G", "")
		.replaceAll("yyyy", "yyyy")
		.replaceAll("yyy", "yyy")
		.replaceAll("yy", "yy")
		.replaceAll("y", "y")
		.replaceAll("MMM", "XXX")
		.replaceAll("MM", "XX")
		.replaceAll("M", "X")
		.replaceAll("w", "")
		.replaceAll("W", "")
		.replaceAll("D", "")
		.replaceAll("dd", "dd")
		.replaceAll("d", "d")
		.replaceAll("F", "")
		.replaceAll("EEEE", "w")
		.replaceAll("EEE", "w")
		.replaceAll("EE", "w")
		.replaceAll("E", "w")
		.replaceAll("a", "a")
		.replaceAll("HH", "hh")
		.replaceAll("H", "h")
		.replaceAll("kk", "hh")
		.replaceAll("k", "h")
		.replaceAll("KK", "hh")
		.replaceAll("K", "h")
		.replaceAll("mm", "nn")
		.replaceAll("m", "n")
		.replaceAll("ss", "ss")
		.replaceAll("s", "s")
		.replaceAll("S", "")
		.replaceAll("zzzz", "")
		.replaceAll("z", "")
		.replaceAll("Z", "")
		.replaceAll("X", "m");							
	}
	

	/**
	 * Note: User has to remember to call this first before calling getString 
	 */
	public static void initResources() {
		String clientResources = "org.galvilio.clients.chart.ChartResources";
		try {
			logger.debug("Loading resource bundle " + clientResources);
			resources = ResourceBundle.getBundle(clientResources, Locale.getDefault());
		} catch (MissingResourceException e) {
			logger.error("Missing resource: " + e.getMessage());
		}
	}
	
	protected static ResourceBundle resources = null;

	/**
	 * Missing keys give "MISSING" rather than throwing, so labels degrade visibly instead of
	 * failing.
	 */
	public static String getString(String key) {
		if (resources == null) {
			logger.error("resources has not been initialized. You MUST call initResources() first!");
			return "ERROR";
		}
		try {
			return resources.getString(key);
		} catch (MissingResourceException e) {
			logger.error("MissingResourceException for key: " + key, e);
			return "MISSING";
		}
	}
	
	public static ResourceBundle getResources() {
		return resources;
	}
		
}
