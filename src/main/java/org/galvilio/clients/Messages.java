package org.galvilio.clients;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Static holder for one resource bundle: setupMessages loads it for the default locale, and
 * getString looks keys up in it.
 */
public final class Messages {

	private static ResourceBundle MESSAGES = null;

	private Messages() {

	}

	public static void setupMessages(String baseName) {
		MESSAGES = ResourceBundle.getBundle(baseName, Locale.getDefault());
	}

	public static String getString(String key) {
		// Any failure returns the key itself: a missing key, or no bundle yet, is reported on
		// standard error, not thrown.
		String result = key;

		try {
			result = MESSAGES.getString(key);
		} catch (MissingResourceException mre) {
			System.err.println("getString: Missing Resource Exception: "
					+ mre.getMessage());
		} catch (NullPointerException npe) {
			System.err.println("getString: No resource bundle has been set.");
		}
		return result;
	}

}
