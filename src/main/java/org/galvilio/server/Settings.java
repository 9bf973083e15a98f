/*
 * Keeps server configuration in static fields that start with defaults and are overwritten by
 * readConfig. readConfig reads the file line by line and sends each key=value pair to set, which
 * matches the lower-cased key against a fixed list of names. Numbers go through Integer.parseInt,
 * so a bad number throws NumberFormatException out of readConfig, with earlier lines already
 * applied. Boolean.parseBoolean yields true only for "true" in any case, so any other value sets
 * false. A key that appears twice keeps its last value.
 */
package org.galvilio.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * A class that contains static fields that represent the settings of the
 * server. An configuration file may be read and its configuration will be set
 * within this class and accessible in any part of the server. A file is read
 * using the readConfig method.
 * 
 *
 */
public class Settings {
  public static String LOG_SETTINGS_PATH = null;

  // Network
  protected static String SERVER_ADDRESS = "127.0.0.1";
  protected static int SERVER_PORT = 37920;
  protected static String HUB_ADDRESS = "127.0.0.1";
  protected static int HUB_PORT = 37921;
  protected static boolean CONNECT_VIA_HUB = false;
  protected static String KEYSTORE_PATH = "";
  protected static String KEYSTORE_PASSWORD = "";
  protected static int MAX_UNITS = 100;

  // Persistence
  public static String JPOX_PROPERTIES_PATH = "";

  // Misc
  protected static boolean USE_SSL = true;
  public static int PING_DELAY = 120;
  protected static boolean LOG_JPOX = false;
  protected static boolean CALCULATE_OBJECT_SIZES = false;

  // Externals
  public static String SMTP_PROTOCOL = "smtp";
  public static String SMTP_HOST = "127.0.0.1";
  public static String SMTP_USER = "";
  public static String SMTP_PASSWORD = "";
  public static String HOME_DOWNLOAD_URL = "http://www.homedownload.example/";

  public static void readConfig(String a_configPath) throws IOException {
    // Opened before the try, so a missing file throws FileNotFoundException and there is no reader
    // to close.
    BufferedReader reader = new BufferedReader(new FileReader(a_configPath));

    try {
      String line = null;
      // Counts every line, including comments and blanks, so reported numbers match the file.
      int nLine = 1;

      while ((line = reader.readLine()) != null) {
        line = line.trim();
        // Trimming comes first, so an indented "#" line is still a comment; "Server-Port = 8080"
        // becomes key "server-port" and value "8080".
        if (!line.startsWith("#") && line.indexOf("=") != -1) {
          // Split only at the first '=' so that values may be empty or contain '='
          String[] parts = line.split("=", 2);

          set(parts[0].trim().toLowerCase(), parts[1].trim());
        } else if (!line.startsWith("#") && !line.equals("")) {
          // The line is only reported; reading goes on with the next line.
          System.err.println("Error on line " + nLine + " of " + a_configPath + ": Line does not contain =");
        }
        nLine++;
      }
    } finally {
      // Runs even when set throws, so the file is closed on a parse error.
      reader.close();
    }
  }

  private static void set(String key, String value) {
    // Passwords are not written to the output
    System.out.println("Setting " + key + " to " + (key.endsWith("password") ? "********" : value));
    // Keys ending in "password", such as keystore-password and smtp-password, are masked in the
    // line printed above.
    if (key.equals("keystore-path")) {
      KEYSTORE_PATH = value;
    } else if (key.equals("keystore-password")) {
      KEYSTORE_PASSWORD = value;
    } else if (key.equals("server-address")) {
      SERVER_ADDRESS = value;
    } else if (key.equals("server-port")) {
      SERVER_PORT = Integer.parseInt(value);
    } else if (key.equals("max-units")) {
      MAX_UNITS = Integer.parseInt(value);
    } else if (key.equals("jpox-properties-path")) {
      JPOX_PROPERTIES_PATH = value;
    } else if (key.equals("use-ssl")) {
      USE_SSL = Boolean.parseBoolean(value);
    } else if (key.equals("ping-delay")) {
      PING_DELAY = Integer.parseInt(value);
    } else if (key.equals("log-jpox")) {
      LOG_JPOX = Boolean.parseBoolean(value);
    } else if (key.equals("calculate-object-sizes")) {
      CALCULATE_OBJECT_SIZES = Boolean.parseBoolean(value);
    } else if (key.equals("log-settings-path")) {
      LOG_SETTINGS_PATH = value;
    } else if (key.equals("hub-address")) {
      HUB_ADDRESS = value;
    } else if (key.equals("hub-port")) {
      HUB_PORT = Integer.parseInt(value);
    } else if (key.equals("connect-via-hub")) {
      CONNECT_VIA_HUB = Boolean.parseBoolean(value);
    } else if (key.equals("smtp-protocol")) {
      SMTP_PROTOCOL = value;
    } else if (key.equals("smtp-host")) {
      SMTP_HOST = value;
    } else if (key.equals("smtp-user")) {
      SMTP_USER = value;
    } else if (key.equals("smtp-password")) {
      SMTP_PASSWORD = value;
    } else if (key.equals("home-download-url")) {
      HOME_DOWNLOAD_URL = value;
    } else {
      // An unknown key is only printed, and reading continues.
      System.out.println("Unknown key: " + key);
    }
  }
}
