package org.galvilio.clients.devices;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.Timer;

import org.apache.log4j.Logger;
import org.galvilio.clients.home.HomeSettings;

/**
 * Abstracts management of the additional methods for accessing a
 * SmartPix. Includes forcing the automatic scan and getting
 * a report XML file from the SmartPix device.
 */
public class SmartPix {

	private static final Logger logger = Logger.
		getLogger(SmartPix.class);
	private static final String DIRSEP = 
		System.getProperty("file.separator");
	private boolean alreadyWaiting = false;
	private boolean gotXML = false;
	private String smartPixPath = null;
	private File xmlFile = null;
	private int xmlMaxLoops = HomeSettings.SMART_PIX_TIMEOUT;
	private int xmlLoopsRemain = 0;
	private boolean timeout = false;
	/**
	 * Starts out cancelled, so waitForRemount does not wait until sendAutoscanSequence has run.
	 */
	private boolean cancelled = true;

	public static void main(String[] args) {
		
		SmartPix smartPix = new SmartPix();
		smartPix.sendAutoscanSequence();
		smartPix.waitForXML();
		
	}

	/**
	 * Runs the required sequence of operations to start autoscan mode
	 * on the Smart Pix device.
	 */
	public void sendAutoscanSequence() {
		cancelled = false;
		smartPixPath = findSmartPixPath();
		checkForXML();
		// If the device has no report yet, no trigger files are read and gotXML is set as if done.
		if(xmlFile == null) {
			logger.debug("XML file does not already exist. Skipping " +
					"setting autoscan mode.");
			gotXML = true;
		} else {
			logger.debug("XML file found. Initialising autoscan.");
			// The triggers work by reading trg04, trg10 and then trg08 from the device's trg
			// folder, in that order. Read failures are only logged.
			String trgDir = smartPixPath + DIRSEP + "trg";
			trigger("04", trgDir);
			trigger("10", trgDir);
			trigger("08", trgDir);
			waitForRemount();
		}
	}
	
	/**
	 * Waits until the device is found mounted again (or the read is
	 * cancelled), so that waiting for the XML result of a reading
	 * only occurs once the device has been registered as mounted.
	 */
	public void waitForRemount() {
		smartPixPath = findSmartPixPath();
		// Polls every half second until a mounted device is found. It stops early only through
		// cancelRead, and never times out on its own.
		while(smartPixPath == null) {
			try {
				Thread.sleep(500);
				smartPixPath = findSmartPixPath();
				if(isCancelled()) {
					break;
				}
			} catch (InterruptedException e) {
				logger.error("waitForRemount: Ignoring " +
						"InterruptedException.", e);
			}
		}
	}

	/**
	 * Cancels the read and resets the state.
	 */
	public synchronized void cancelRead() {
		logger.debug("Cancelling Smart Pix read and resetting.");
		xmlFile = null;
		gotXML = true;
		alreadyWaiting = false;
		cancelled = true;
		smartPixPath = null;
		xmlLoopsRemain = 0;
	}
	
	/**
	 * Returns true if the SmartPix read has been cancelled.
	 */
	public synchronized boolean isCancelled() {
		return(cancelled);
	}
	
	/**
	 * This method waits until an XML report has appeared on the device.
	 * 
	 * @return The XML file found, or null if there was no XML file.
	 */
	public File waitForXML() {
		// A second call made while one is still waiting returns null at once, without waiting.
		// alreadyWaiting is cleared only by cancelRead, so any later call also returns null until
		// cancelRead is called.
		if(alreadyWaiting) {
			return(null);
		}
		gotXML = false;
		alreadyWaiting = true;
		xmlFile = null;
		xmlLoopsRemain = xmlMaxLoops;
		timeout = false;
		final Thread waiting = new Thread() {
			@Override
			public void run() {
				// The flags written by the timer are not volatile, so this loop may see their
				// changes late. At worst it exits one sleep after a flag changes.
				while(!gotXML && !timeout && !isCancelled()) {
					try {
						synchronized(this) {
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {
						logger.error("Ignoring Interrupted Exception.", 
								e);
					}
				}
			}
		};
		// Each timer tick polls the device once. The first poll comes after 5 seconds, then one
		// each second, and it gives up after xmlMaxLoops polls.
		Timer timer = new Timer(1000, new ActionListener() {
			public synchronized void actionPerformed(ActionEvent evt) {
				checkForXML();
				if(xmlFile != null) {
					gotXML = true;
				}
				xmlLoopsRemain--;
				if(xmlLoopsRemain < 1) {
					timeout = true;
				}
			}
		});
		timer.setInitialDelay(5000);
		timer.start();
		waiting.start();
		try {
			waiting.join();
		} catch (InterruptedException e) {
			logger.error("Ignoring InterruptedException.", e);
		}
		if(xmlFile != null) {
			logger.info("Got XML file: " + xmlFile.getAbsolutePath());
		}
		timer.stop();
		return(xmlFile);
	}

	/**
	 * Allows external classes to find if the waitForXML method timed out.
	 * 
	 * @return True if no XML report appeared before the timeout.
	 */
	public boolean timedOut() {
		return(timeout);
	}

	public String findSmartPixPath() {
		String ret = null;
		String os = System.getProperty("os.name");
		// On Windows every drive root is searched. On Linux each entry under /media is searched.
		// Other systems always return null.
		if(os.startsWith("Windows")) {
			File[] roots = File.listRoots();
			for(File root : roots) {
				String path = findSmartPixTRGPath(root);
				if(path != null) {
					ret = path;
					break;
				}
			}
		} else if(os.equals("Linux")) {
			File medByFolder = new File(File.separator + "media");
			if(medByFolder.exists() && medByFolder.isDirectory()) {
				File[] media = medByFolder.listFiles();
				for(File device : media) {
					String path = findSmartPixTRGPath(device);
					if(path != null) {
						ret = path;
						break;
					}
				}
			} else {
				return(null);
			}
		} else {
			logger.error("Unsupported operating system found: " + os);
		}
		logger.info("Found SmartPix mounted at: " + ret);
		return(ret);
	}
	
	/**
	 * Returns q's own path, not the trg child, when q directly contains a folder named trg (case
	 * ignored). Returns null otherwise.
	 */
	private String findSmartPixTRGPath(File q) {
		if(q.exists() && q.isDirectory()) {
			String ret = null;
			for(File file : q.listFiles()) {
				if(file.exists() && file.isDirectory() && 
						file.getName().equalsIgnoreCase("trg")) {
					ret = q.getAbsolutePath();
					break;
				}
			}
			return(ret);
		} else {
			return(null);
		}
	}

	private void checkForXML() {
		if(smartPixPath == null) {
			return;
		}
		File q = new File(smartPixPath + DIRSEP +
				"report" + DIRSEP + "xml");
		logger.info("Checking for XML in " + q.getAbsolutePath());
		File[] list = q.listFiles();
		if(list == null) {
			return;
		}
		for(File file : list) {
			// Takes the first file in listing order whose name starts with i or g, ignoring case.
			// Listing order depends on the file system.
			if(file.getName().toLowerCase().startsWith("i") ||
					file.getName().toLowerCase().startsWith("g")) {
				xmlFile = file;
				break;
			}
		}
	}
	
	private void trigger(String code, String path) {
		logger.info("Calling tigger: " + code + "; " + path);
		String filename = path + DIRSEP + "trg" + code + ".png";
		File triggerFile = new File(filename);
		try {
			FileReader in = new FileReader(triggerFile);
			// Reading a single character is enough, because the device reacts to the read itself
			// and not to the content.
			in.read();
			in.close();
		} catch (FileNotFoundException e) {
			logger.error("Unhandled FileNotFoundException. Ignoring.", e);
		} catch (IOException e) {
			logger.error("Unhandled IOException. Ignoring.", e);
		}
	}

}
