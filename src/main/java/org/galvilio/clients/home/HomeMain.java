package org.galvilio.clients.home;

import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;

import org.apache.log4j.Logger;
import org.galvilio.clients.ClientSettings;
import org.galvilio.clients.GUI;
import org.galvilio.clients.Messages;
import org.galvilio.log.LogSettings;
import org.galvilio.log.T4Log;

/**
 * Main class for the home client. Inits the gui and client instances, and
 * starts up the gui.
 */
public final class HomeMain {
    
	/** The Constant logger. */
    private static final Logger logger = Logger.getLogger(HomeMain.class);
    
    /** Resource bundle name. */
    private static final String RESOURCES = "org.galvilio.clients.home.resources.HomeResources";
	
	/**
	 * Instantiates a new home main.
	 */
	private HomeMain() {};
	
	/**
	 * Main.
	 * 
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		
	    // Settings load only when there is exactly one argument. Otherwise a notice is printed and
	    // startup continues without reading a configuration file.
	    if (args.length == 1)
	        loadSettings(args[0]);
	    else {
	        System.out.println("Command line argument must be the path to the configuration file.");
	    }
	    
	    // initialise logging before anything else
	    T4Log.initialiseLogs();
	    
		// set default locale
		Locale.setDefault(new Locale(ClientSettings.USER_LANGUAGE, ClientSettings.USER_REGION));

		// init language support
		try {
			// The locale is set first, so the bundle loads for the configured language. A missing
			// bundle is logged and startup continues.
			Messages.setupMessages(RESOURCES);
		} catch (MissingResourceException ex) {
			logger.error("Missing resource bundle: " + RESOURCES);
		}
		
		// create guicontroller and client instances
		HomeGuiController guiController = new HomeGuiController();
		// The controller and the client refer to each other, so the client is handed to the
		// controller only after both exist.
		Home client = new Home(guiController);

		// pass client instance to guicontroller
		guiController.setClient(client);
		
        // create the session object
        HomeSession session = new HomeSession(client);

        // Call acceptance is set before the session starts.
        session.setAcceptingCalls(HomeSettings.VIDEO_ENABLED);

        // provide the session object to the client
        client.setSession(session);

        // start the session
        session.start();     		
		
		// create gui with a controller reference
		GUI gui = null;		
		// The GUI is created last and given to the controller once the session is running.
		if (HomeSettings.INTERNAL_FRAMES)
			gui = new HomeFramesGui(guiController);
		else			
			gui = new HomeFullscreenGui(guiController);
		
		// give the gui to the controller
		guiController.setGUI(gui);
	}

    /**
     * Load settings.
     * 
     * @param settingsPath the settings path
     */
    private static void loadSettings(String settingsPath) {
        
        // A null or empty path leaves the settings unchanged.
        if (settingsPath == null || settingsPath.length() <= 0) {
            return;
        }
        
        // load the settings
        try {
            HomeSettings.readConfig(settingsPath);
        } catch (IOException ex) {
            // Logging is not initialised yet when this runs, so errors go to standard error.
            System.err.println("Unhandled IOException. Ignoring.");
            ex.printStackTrace();
        }
        
        // attempt to load log settings if a path is configured
        if (HomeSettings.LOG_SETTINGS_PATH != null) {
            // The log settings path comes from the settings just read, so this must follow
            // readConfig.
            try {
                LogSettings.readConfig(HomeSettings.LOG_SETTINGS_PATH);
            } catch (IOException ex) {
                System.err.println("There was a problem loading the logging configuration file.");
                ex.printStackTrace();
            }
        }
    }
}
