package org.galvilio.clients.gp;

import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;

import org.apache.log4j.Logger;
import org.galvilio.clients.Messages;
import org.galvilio.log.LogSettings;
import org.galvilio.log.T4Log;

/**
 * Main class for the GP client: reads the settings file given on the command line, then builds the
 * controller, client and session, starts the session and shows the window.
 */
public final class GPMain {

	private static final Logger logger = Logger.getLogger(GPMain.class);

	/** Resource bundle name. */
	private static final String RESOURCES = "org.galvilio.clients.gp.resources.GPResources";

	private GPMain() {
	}

	public static void main(String[] args) {
		// With no argument, or more than one, no settings file is read and startup goes on with
		// whatever GPSettings already holds.
		if (args.length == 1) {
			try {
				GPSettings.readConfig(args[0]);
				if (GPSettings.LOG_SETTINGS_PATH != null)
					LogSettings.readConfig(GPSettings.LOG_SETTINGS_PATH);
			} catch (IOException ex) {
				// A failed read is only reported; startup still continues.
				System.err.println("There was a problem loading the configuration files.");
				ex.printStackTrace();
			}
		} else {
			System.out.println("Command line argument must be the path to the configuration file.");
		}

		// initialise logging before anything else
		T4Log.initialiseLogs();

		// Set before the resource bundle is loaded, so the configured language and region apply to
		// it.
		Locale.setDefault(new Locale(GPSettings.USER_LANGUAGE, GPSettings.USER_REGION));

		try {
			Messages.setupMessages(RESOURCES);
		} catch (MissingResourceException ex) {
			// A missing bundle is only logged; the window still opens.
			logger.error("Missing resource bundle: " + RESOURCES);
		}

		GPGuiController guiController = new GPGuiController();
		GP client = new GP(guiController);
		// Controller and client refer to each other, so the link is made once both exist.
		guiController.setClient(client);

		GPSession session = new GPSession(client);
		client.setSession(session);
		session.start();

		// The window is built last, after the session has started.
		guiController.setGUI(new GPGui(guiController));
	}
}
