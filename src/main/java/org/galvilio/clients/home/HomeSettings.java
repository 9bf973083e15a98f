/*
 * Holds the home unit's configuration in static fields that start at default values. readConfig
 * hands config text or a URL to the inherited ClientSettings readers through a new instance. set
 * maps one key to its static field, parsing the value to the field's type, and gives any other key
 * to ClientSettings. Because the fields are static, a value read later overwrites an earlier one
 * for the whole program.
 */
package org.galvilio.clients.home;

import java.io.IOException;
import java.net.URL;

import org.galvilio.clients.ClientSettings;

public class HomeSettings extends ClientSettings {

	public static int HOME_UNIT_ID = -1;

	public static String HOME_UNIT_PASSWORD = "";

	public static String HOME_UNIT_ID_CONFIG_PATH = null;

	public static boolean USE_NELLCOR_N560 = false;

	public static boolean USE_DUMMY_NELLCOR_N560 = false;

	public static boolean MULTIUSER = false;

	public static boolean FULLSCREEN = true;

	protected static boolean DISPLAY_GUI = true;

	public static boolean INTERNAL_FRAMES = true;

	public static boolean REQUEST_PASSWORD = true;

	public static String HOME_UNIT_UPDATE_FILE = "setup-home.exe";

	public static boolean VIDEO_ENABLED = false;

	public static int SMART_PIX_TIMEOUT = 120;

	public HomeSettings() {
		super();
	}

	/**
	 * The instance only serves to reach the inherited reader; the results land in the static
	 * fields.
	 */
	public static void readConfig(String config) throws IOException {
		new HomeSettings().readConfigString(config);
	}

	public static void readConfig(URL config) throws IOException {
		new HomeSettings().readConfigURL(config);
	}

	/**
	 * Sets the property referred to by <em>string</em> to the value
	 * <em>value</em>
	 * 
	 * @param string
	 *            The identifying name of the property to change
	 * @param value
	 *            The value of the property as a string (which will be converted
	 *            to the appropriate data type)
	 * 
	 */
	protected void set(String string, String value) {
		// Both password keys print as asterisks; every other value is printed as given.
		System.out.println("Setting " + string + " to " + (string.equals("truststore-password") || string.equals("home-unit-password") ? "********" : value));
		if (string.equals("home-unit-id")) {
			// Integer.parseInt throws NumberFormatException on a non-numeric value, and set does
			// not catch it; smart-pix-timeout behaves the same.
			HOME_UNIT_ID = Integer.parseInt(value);
		} else if (string.equals("home-unit-password")) {
			HOME_UNIT_PASSWORD = value;
		} else if (string.equals("gui")) {
			// Exact match on "true", so "TRUE" gives false here, unlike the Boolean.parseBoolean
			// keys below, which ignore case.
			DISPLAY_GUI = (value.equals("true")) ? true : false;
		} else if (string.equals("nellcor-n560")) {
			USE_NELLCOR_N560 = (value.equals("true")) ? true : false;
		} else if (string.equals("dummy-nellcor-n560")) {
			USE_DUMMY_NELLCOR_N560 = (value.equals("true")) ? true : false;
		} else if (string.equals("multiuser")) {
			MULTIUSER = Boolean.parseBoolean(value);
		} else if (string.equals("fullscreen")) {
			FULLSCREEN = Boolean.parseBoolean(value);
		} else if (string.equals("home-unit-id-config-path")) {
			// The value is stored and also passed to readConfig(String), so any settings it yields
			// are applied at once. An IOException is printed, and the remaining settings keep
			// their values.
			HOME_UNIT_ID_CONFIG_PATH = value;
			try {
				readConfig(value);
			} catch (IOException e) {
				System.err.println("Unhandled IOException. Ignoring.");
				e.printStackTrace();
			}
		} else if (string.equals("internal-frames")) {
			INTERNAL_FRAMES = Boolean.parseBoolean(value);
		} else if (string.equals("request-password")) {
			REQUEST_PASSWORD = Boolean.parseBoolean(value);
		} else if (string.equals("video-enabled")) {
			VIDEO_ENABLED = Boolean.parseBoolean(value);
		} else if (string.equals("smart-pix-timeout")) {
			SMART_PIX_TIMEOUT = Integer.parseInt(value);
		} else {
			// Any other key is handled by ClientSettings.set.
			super.set(string, value);
		}
	}
}
