/*
 * Holds state shared by the diary classes: the localized resource bundle, the day and hour lengths
 * in ms, and a helper that logs a component's sizes at debug level. initResources must run before
 * getString or getResources return anything.
 */
package org.galvilio.clients.diary;

import java.awt.Component;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

class DiaryUtils {
    
	private static final Logger logger = Logger.getLogger(DiaryUtils.class);
	
    /**
     * Null until initResources finds the bundle, and left null if loading fails.
     */
    protected static ResourceBundle resources = null;
    
    public static final long ONE_DAY = 24L*60*60*1000;      // = 1 day in ms
    public static final long ONE_HOUR = 60L*60*1000;        // = 1 hour in ms

    public static void initResources() {
        
        String sPropertyFile = "org.galvilio.clients.diary.DiaryResources";
        try {
        	logger.debug("Loading resource bundle " + sPropertyFile);
            // Uses the JVM's default locale. A missing bundle is logged, not thrown.
            resources = ResourceBundle.getBundle(sPropertyFile, Locale.getDefault());
        } catch (MissingResourceException mre) {
        	logger.error("Missing resource: "+mre.getMessage());
        }
        
    }
    
    /**
     * Looks up a key in the bundle loaded by initResources.
     */
    public static String getString(String key) {
       if (resources == null)
    	   logger.error("resources has not been initialized. You MUST call initResources() first!");
        return resources.getString(key);
    }
    
    /**
     * Logs the maximum, minimum, preferred and current sizes at debug level, each tagged with the
     * given name.
     */
    public static void printSizes(String name, Component c) {
    	logger.debug(name + ": max size: " + c.getMaximumSize());
    	logger.debug(name + ": min size: " + c.getMinimumSize());
    	logger.debug(name + ": pref size: " + c.getPreferredSize());
    	logger.debug(name + ": size: " + c.getSize());
    }
    
    public static ResourceBundle getResources() {
        return resources;
    }

}
