/*
 * Sets up log4j from the static LogSettings values and keeps a logger for the given class name in
 * log. If LogSettings names a config file, log4j is configured from that file alone; otherwise a
 * console appender, a time-based rolling file appender, both or neither are added with
 * LOG_PATTERN, and the listed JPOX categories are switched off. Fields are read when initialise is
 * called, so LogSettings.readConfig must run first.
 */
package org.galvilio.log;

import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.rolling.RollingFileAppender;
import org.apache.log4j.rolling.TimeBasedRollingPolicy;

public class T4Logger {

	/**
	 * Stays null until initialise has run.
	 */
	public Logger log = null;

	/**
	 * Call this to set up logging before any logging is done.
	 * @param classname
	 */
	public void initialise(String classname) {

		log = Logger.getLogger(classname);

		// Configure root log4j config
		// if no config file is specified, it's either console or file logging
		if (LogSettings.CONFIG_FILE != null) {
			System.out.println("initialise: Using config file.");
			// On this path the console and file flags and the JPOX overrides below are not
			// applied.
			PropertyConfigurator.configure(LogSettings.CONFIG_FILE);
		}
		else {
			System.out.println("initialise: Not using config file.");
			// configure console logging, if we're using it
			if (LogSettings.LOG_TO_CONSOLE) {
				System.out.println("Enabling console logging");
				PatternLayout layout = new PatternLayout(LogSettings.LOG_PATTERN);
				ConsoleAppender consoleAppender = new ConsoleAppender();
				consoleAppender.setLayout(layout);
				consoleAppender.setName("console");
				// Applies the layout and name before the appender is attached.
				consoleAppender.activateOptions();
				BasicConfigurator.configure(consoleAppender);
			}

			// configure file logging, if we're using it
			if (LogSettings.LOG_TO_FILE) {
				System.out.println("Enabling file logging");
				PatternLayout layout = new PatternLayout(LogSettings.LOG_PATTERN);
				RollingFileAppender fileAppender = new RollingFileAppender();
				fileAppender.setLayout(layout);
				fileAppender.setName("file");
				TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy();
				rollingPolicy.setFileNamePattern(LogSettings.LOG_FILE_NAME_PATTERN);
				// With the default "server-%d.log" the %d token uses a daily date pattern, so a
				// new file starts each day.
				rollingPolicy.activateOptions();
				fileAppender.setRollingPolicy(rollingPolicy);
				fileAppender.activateOptions();
				// Attaches to the root logger, so with both flags true every message goes to
				// console and file.
				BasicConfigurator.configure(fileAppender);
			}

			// switch off the JPOX logging categories
			Properties p = new Properties();
			p.setProperty("log4j.category.JPOX.JDO", "OFF");
			p.setProperty("log4j.category.JPOX.Cache", "OFF");
			p.setProperty("log4j.category.JPOX.MetaData", "OFF");
			p.setProperty("log4j.category.JPOX.General", "OFF");
			p.setProperty("log4j.category.JPOX.Utility", "OFF");
			p.setProperty("log4j.category.JPOX.Transaction", "OFF");
			p.setProperty("log4j.category.JPOX.RDBMS", "OFF");
			p.setProperty("log4j.category.JPOX.ClassLoading", "OFF");
			p.setProperty("log4j.category.JPOX.Plugin", "OFF");
			p.setProperty("log4j.category.JPOX.Store.Poid", "OFF");
			// Applies the OFF levels to the repository that the logger above belongs to.
			new PropertyConfigurator().doConfigure(p, log.getLoggerRepository());
		}
	}
	
}
