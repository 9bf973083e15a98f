package org.galvilio.clients;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * This class handles the reading of a config file for the client apps.
 * 
 */
public class ClientSettings {

	// Default values
	public static String SERVER_ADDRESS = "127.0.0.1";
	public static int SERVER_PORT = 37920;
	public static String TRUSTSTORE_PATH = "cfg\\truststore";
	public static String TRUSTSTORE_PASSWORD = "CHANGE_ME";
	public static boolean USE_SSL = true;
	public static int CONNECT_RETRIES = 5;
	public static String LOG_SETTINGS_PATH = null;
	public static String AXIS_CAMERA_ADDRESS = null;
	public static boolean LOOKUP_IP_ADDRESS = false;
	public static String USER_LANGUAGE = "en";
	public static String USER_REGION = "GB";
	public static boolean CONNECT_VIA_HUB = false;
	public static int CACHE_BUFFER = -1;
	public static int GUI_FONT_SIZE = 30;
	protected static String DEVICE_CONFIG_FILE = "home/appuser/test/homeUnit.ini";
	
	public ClientSettings() {
	}

	/**
	 * Call this to read the settings from a configuration file.
	 */
	public static void readConfig(String path) throws IOException {
		// Settings live in static fields, so the throwaway instance exists only to reach the
		// overridable instance readers; a subclass can override set(...) to take extra keys.
		new ClientSettings().readConfigString(path);
	}

	public static void readConfig(URL url) throws IOException {
		new ClientSettings().readConfigURL(url);
	}
	
	/**
	 * Read config file from the path given. This opens the file and
	 * passes it off to readConfigStream(...)
	 * @param path The path to the config file.
	 * @throws IOException
	 */
	protected void readConfigString(String path) throws IOException {
		// Only a missing file is caught: it is reported on stderr and every default is kept, while
		// other read errors still propagate to the caller.
		try {
			BufferedReader in = new BufferedReader(new FileReader(path));
			readConfigStream(in);
			// The reader is closed only on normal completion; an exception from readConfigStream
			// leaves it open.
			in.close();
		} catch (FileNotFoundException e) {
			System.err.println("Error: "+e.getMessage());
		}
	}

	/**
	 * Read config file from a URL, as an alternative to reading from disk.
	 * @param url
	 * @throws IOException
	 */
	protected void readConfigURL(URL url) throws IOException {
		// Bytes are decoded with the platform default charset, as FileReader does for the file
		// path.
		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		readConfigStream(in);
		in.close();
	}
	
	/**
	 * Here's the head honcho, actually reading the config file. Used both by
	 * the URL reader and by the file reader.
	 * @param in
	 * @throws IOException
	 */
	protected void readConfigStream(BufferedReader in) throws IOException {
		String line = null;
		// Later lines override earlier ones for the same key, and lines with no '=' are skipped
		// without a message.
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
	}
	
	/**
	 * Applies a single config value by its key.
	 * @param key
	 * @param value
	 */
	protected void set(String key, String value) {
		// Keys arrive lower-cased and trimmed, so matching is case-insensitive; unknown keys are
		// ignored here without a message.
		if (key.equals("server-address"))
			SERVER_ADDRESS = value;
		else if (key.equals("server-port"))
			try {
				// A bad number prints a warning and leaves the previous value in place.
				SERVER_PORT = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				System.err.println("Ignoring non-numeric value for "+key);
			}
		else if (key.equals("truststore-path"))
			TRUSTSTORE_PATH = value;
		else if (key.equals("truststore-password"))
			TRUSTSTORE_PASSWORD = value;
		else if (key.equals("use-ssl"))
			USE_SSL = Boolean.parseBoolean(value);
		else if (key.equals("connect-retries"))
			try {
				CONNECT_RETRIES = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				System.err.println("Ignoring non-numeric value for "+key);
			}
		else if (key.equals("log-settings-path"))
			LOG_SETTINGS_PATH = value;
		else if (key.equals("axis-camera-address"))
			AXIS_CAMERA_ADDRESS = value;
		else if (key.equals("lookup-ip-address"))
			LOOKUP_IP_ADDRESS = Boolean.parseBoolean(value);
		else if (key.equals("user-language"))
			USER_LANGUAGE = value;
		else if (key.equals("user-region"))
			USER_REGION = value;
		else if (key.equals("connect-via-hub"))
			CONNECT_VIA_HUB = Boolean.parseBoolean(value);
		else if (key.equals("cache-buffer"))
			try {
				CACHE_BUFFER = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				System.err.println("Ignoring non-numeric value for "+key);
			}
		else if (key.equals("gui-font-size"))
			GUI_FONT_SIZE = Integer.parseInt(value);
		else if (key.equals("device-config-file"))
			DEVICE_CONFIG_FILE = value;
	}
	
}
