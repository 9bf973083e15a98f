/*
 * Reads GP client settings. readConfig builds a throwaway instance to reach the inherited reader
 * for a file path or URL, and set stores recognised keys into static fields visible without an
 * instance, passing any other key to ClientSettings.
 */
package org.galvilio.clients.gp;

import java.io.IOException;
import java.net.URL;

import org.galvilio.clients.ClientSettings;

public class GPSettings extends ClientSettings {
    /**
     * Keeps this default when the configuration has no axis-camera-resolution key.
     */
    public static String AXIS_CAMERA_RESOLUTION = "640x480";

    public GPSettings() {
        super();
    }

    public static void readConfig (String path) throws IOException {
        // The instance only gives access to the inherited reader; the values end up in static
        // fields.
        GPSettings cs = new GPSettings();
        cs.readConfigString(path);
    }

    public static void readConfig (URL path) throws IOException {
        GPSettings cs = new GPSettings();
        cs.readConfigURL(path);
    }

    /**
     * Each line prints its key and value to stdout; the truststore password value is masked.
     */
    @Override
    protected void set (String key, String value) {
        System.out.println("Setting " + key + " to " + (key.equals("truststore-password") ? "********" : value));
        if (key.equals("server-address"))
            SERVER_ADDRESS = value;
        else if (key.equals("server-port"))
            SERVER_PORT = Integer.parseInt(value);
        else if (key.equals("truststore-path"))
            TRUSTSTORE_PATH = value;
        else if (key.equals("truststore-password"))
            TRUSTSTORE_PASSWORD = value;
        else if (key.equals("axis-camera-resolution")) {
        	AXIS_CAMERA_RESOLUTION = value;
        } else
            super.set(key, value);
    }
}
