package org.galvilio.clients.home;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.galvilio.clients.DataListener;
import org.galvilio.clients.GUIController;
import org.galvilio.clients.MessageType;
import org.galvilio.clients.PatientMessageHandler;
import org.galvilio.clients.PatientMessageUpdateListener;
import org.galvilio.clients.ServerConnectionListener;
import org.galvilio.clients.VersionDownloader;
import org.galvilio.clients.devices.AccuChekGlucoseMeterXMLParser;
import org.galvilio.clients.devices.AccuChekInsulinPumpXMLParser;
import org.galvilio.clients.devices.DeviceListener;
import org.galvilio.clients.devices.SmartPix;
import org.galvilio.clients.home.displaypanels.ScreenType;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.readings.InsulinBasalReading;
import org.galvilio.readings.InsulinBolusReading;
import org.galvilio.readings.Reading;
import org.galvilio.security.UsernamePassword;
import org.galvilio.shared.BloodGlucoseProfile;
import org.galvilio.shared.Call;
import org.galvilio.shared.CallType;
import org.galvilio.shared.Caller;
import org.galvilio.shared.GlucoseMeter;
import org.galvilio.shared.InsulinPump;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.datarequests.DataRequest;

/**
 * GUI and business logic class for the home client. Handles events and sends
 * commands to the gui and to the main client
 */
public class HomeGuiController extends GUIController implements PatientMessageUpdateListener, ServerConnectionListener {

    /** The Constant logger. */
    private static final Logger logger = Logger.getLogger(HomeGuiController.class);

    /** Path to images for the gui. */
    public static final String IMAGESDIR = "images/";
    
    /** The GUI font. */
    public static final Font GUI_FONT = new Font(null, Font.BOLD, HomeSettings.GUI_FONT_SIZE);

    /** The GUI font large. */
    public static final Font GUI_FONT_LARGE = new Font(null, Font.BOLD, HomeSettings.GUI_FONT_SIZE * 2);

    /** The GUI font small. */
    public static final Font GUI_FONT_SMALL = new Font(null, Font.PLAIN, (int) (HomeSettings.GUI_FONT_SIZE * 0.7));

    /** Whether we are currently showing a message */
    private boolean viewingMessage = false;

    /** The smart pix device. */
    private SmartPix smartPix = null;

    /** Whether the server connection has been lost */
    private boolean lostConnection = false;

    /** Whether we are currently logged in */
    private boolean loggedIn = false;

    /**
     * Show a pop-up message screen.
     * 
     * @param type The message type
     * @param message The message
     * @param listener The action listener, if any
     * @param closable whether the panel is closable
     * @param title The title to use for the screen
     * @return True if the screen was shown, False if the screen did not
     * appear. This affects whether or not the screen needs to be closed later
     */
    public boolean showMessageScreen(MessageType type, String message, ActionListener listener, boolean closable,
            String title) {
        
        // Every overload that takes a listener ends here, so each message shown is logged once.
        logger.info(message);
        // The return value tells the caller whether the screen must be closed later.
        // newerVersionAvailable proceeds only when it is true.
        return getGui().showMessageScreen(type, message, listener, closable, title);
    }
    
    /**
     * Show message screen.
     * 
     * @param type the type
     * @param message the message
     * @param screenType the screen type
     * @param listener the listener
     * @param closable the closable
     * @param title the title
     * @return true, if successful
     */
    public boolean showMessageScreen(MessageType type, String message, ScreenType screenType, ActionListener listener, boolean closable,
            String title) {
        
        logger.info(message);
        return getGui().showMessageScreen(type, message, screenType, listener, closable, title);
    }

    /**
     * Show a pop-up message screen.
     * 
     * @param type The message type
     * @param message The message
     * @param closable whether the panel is closable
     * @param title The title to use for the screen
     * @return True if the screen was shown, False if the screen did not
     * appear. This affects whether the screen needs to be closed later
     */
    public boolean showMessageScreen(MessageType type, String message, boolean closable, String title) {
        return showMessageScreen(type, message, (ActionListener) null, closable, title);
    }

    /**
     * Restore the previous screen
     */
    public void restorePreviousScreen() {
        getGui().restorePreviousScreen();
    }

    /**
     * Show the given screen.
     *
     * @param type ScreenType, the screen type to show
     */
    public void setScreen(ScreenType type) {
        getGui().setScreen(type);
    }

    /**
     * Close a screen.
     * 
     * @param type ScreenType, the screen type to close
     */
    public void closeScreen(ScreenType type) {
        getGui().closeScreen(type);
    }

    /**
     * Shows a free text message in a pop-up screen. The screen is not closable.
     * 
     * @param message The message text
     * @param title The title
     */
    public void showMessageScreen(String message, String title) {
        showMessageScreen(MessageType.INFO, message, false, title);
    }

    /**
     * Closes the specified message screen.
     * 
     * @param screenId The screen id of the screen to close
     */
    public void closeMessageScreen(int screenId) {
        getGui().closeMessageScreen(screenId);
    }

    /**
     * Show the manual reading screen.
     * 
     * @param readingClass The class of the reading to use
     */
    public void ShowManualReadingScreen(Class<? extends Reading> readingClass) {
        getGui().showManualReadingScreen(readingClass);
    }

    /**
     * Gets the gui.
     * 
     * @return HomeGUI
     */
    public HomeGui getGui() {
        return (HomeGui) gui;
    }

    /**
     * (non-Javadoc). 
     * @see org.galvilio.clients.GUIController#getClient()
     */
    @Override
    public Home getClient() {
        return (Home) super.getClient();
    }

    /**
     * Initialisation that gets done when we first log in successfully.
     * Calls methods in HomeGUI to display the menu panel.
     */
    public void loggedIn() {
        // The menu screen is set first and the loggedIn flag last, so serverConnectionConnected
        // re-authenticates only after a complete login. This method also runs again after each
        // successful re-authentication.
        setScreen(ScreenType.SCREEN_MENU);

        // tell the session we are logged in
        HomeSession session = getClient().getSession();
        session.loggedIn();

        // register for pmhandler messages
        session.getPMHandler().registerListener(this);

        // tell the gui about it
        ((HomeGui) getGUI()).loggedIn();

        loggedIn = true;
    }

    /**
     * (non-Javadoc). 
     * @see org.galvilio.clients.PatientMessageUpdateListener#pmhNotify()
     */
    @Override
    public void pmhNotify() {

        // Nested calls return at once while the loop below runs. The loop re-reads the unread
        // count, so messages that arrive meanwhile are still shown.
        if (viewingMessage) {

            logger.debug("pmhNotify: Already viewing a message.");
            return;
        }

        // guard against re-entry while showing messages
        viewingMessage = true;

        // obtain a reference to the PMHandler
        PatientMessageHandler pmHandler = getClient().getSession().getPMHandler();

        // keep showing unread messages until there are no more
        while (pmHandler.getReceivedUnreadMessageCount() > 0) {

            // The loop ends only when the unread count reaches zero. Showing a message must
            // therefore make it count as read, or this never returns.
            getGui().showPatientMessage(pmHandler.getFirstUnreadReceivedMessage());
        }

        viewingMessage = false;
    }

    /**
     * Gets the time of last bg reading.
     * 
     * @param meterID the meter id
     * @return long
     */
    public long getTimeOfLastBGReading(int meterID) {

        // Blocks the calling thread until the listener answers. Returns 0 when the patient has no
        // reading, or when the wait is interrupted before an answer.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicLong time = new AtomicLong();
        
        // patientID, glucoseMeterID
        String criteria = "patientID == " + getClient().getUser().getId();

        // if we are looking for a particular meterID, append that
        if (meterID != -1) {
            // A meterID of -1 means any meter of this patient.
            criteria += " && glucoseMeterID == " + meterID;
        }

        // Sorted newest first and limited to one row, so the single result is the latest reading.
        DataRequest dataRequest = new DataRequest(BloodGlucoseReading.class, criteria, null, "timestamp descending", 0, 1l, null, null);

        getClient().sendDataRequest(dataRequest, new DataListener() {

            /**
             * (non-Javadoc). 
             * @see org.galvilio.clients.DataListener#handleData(java.util.ArrayList)
             */
            @Override
            public void handleData(ArrayList<Persistable> data) {

                // Counts down on every response, including null or empty ones, so the wait below
                // always ends once a response arrives.
                if (data != null && data.size() == 1) {
                    
                    Reading reading = (BloodGlucoseReading) data.get(0);
                    time.set(reading.getTimestamp());
                    latch.countDown();
                } else
                    latch.countDown();
            }
        });
        
        try {
            latch.await();
        } catch (InterruptedException ex) {
            logger.error("Ignoring InterruptedException", ex);
        }

        long timeLong = time.longValue();
        
        logger.debug("last reading time: " + timeLong);

        return time.longValue();
    }

    /**
     * Gets the time of last insulin reading.
     * 
     * @param pumpID the pump id
     * @return long
     */
    public long getTimeOfLastInsulinReading(int pumpID) {

        // Two requests share the one listener below. Each response counts down once, found or not,
        // so the wait ends only after both have answered.
        final CountDownLatch latch = new CountDownLatch(2);
        final AtomicLong time = new AtomicLong();

        // patientID, insulinPumpID
        String criteria = "patientID == " + getClient().getUser().getId();

        // if we are looking for a particular pumpID
        if (pumpID != -1)
            criteria += " && insulinPumpID == " + pumpID;

        DataListener dataListener = new DataListener() {

            /**
             * (non-Javadoc). 
             * @see org.galvilio.clients.DataListener#handleData(java.util.ArrayList)
             */
            @Override
            public void handleData(ArrayList<Persistable> data) {

                if (data != null && data.size() == 1) {

                    // The read, compare and set must happen as one step, so two responses handled
                    // together can't replace a later time with an earlier one.
                    synchronized (time) {
                        
                        long currentMax = time.get();
                        
                        Reading reading = (Reading) data.get(0);
                        long readingTime = reading.getTimestamp();

                        // If we have already obtained one time, keep the
                        // later of the two
                        if (currentMax > 0)
                            readingTime = Math.max(currentMax, readingTime);
                        
                        // A value of 0 means no time yet. Example: basal 1,000 and bolus 900 leave
                        // 1,000 in either order. If only one type has a reading, its time is kept.
                        time.set(readingTime);
                    }
                    
                    latch.countDown();

                } else
                    latch.countDown();
            }
        };
        
        // do that twice, to get data of both basal and bolus types
        DataRequest dataRequestBasal = new DataRequest(InsulinBasalReading.class, criteria, null, "timestamp descending", 0, 1l, null, null);
        DataRequest dataRequestBolus = new DataRequest(InsulinBolusReading.class, criteria, null, "timestamp descending", 0, 1l, null, null);

        getClient().sendDataRequest(dataRequestBasal, dataListener);
        getClient().sendDataRequest(dataRequestBolus, dataListener);

        try {
            latch.await();
        } catch (InterruptedException ex) {
            logger.error("Ignoring InterruptedException", ex);
        }

        // Returns 0 when neither type has a reading, or when the wait is interrupted first.
        return time.longValue();
    }

    /**
     * Get the ID of the supplied glucose meter. If the meter is not already in
     * the database then it will be inserted.
     * 
     * @param meter the meter
     * @return int
     */
    public int getGlucoseMeterID(GlucoseMeter meter) {

        // -1 marks "not found". The lookup must match serial number, manufacturer and model
        // exactly.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicInteger id = new AtomicInteger(-1);
        
        // serialNumber == ?, manufacturer == ?, model == ?
        String criteria = "serialNumber == \"" + meter.getSerialNumber() + "\" && " + "manufacturer == \""
                + meter.getManufacturer() + "\" && " + "model == \"" + meter.getModel() + "\"";

        DataRequest dataRequest = new DataRequest(GlucoseMeter.class, criteria, null, null, 0, 1l, null, null);

        getClient().sendDataRequest(dataRequest, new DataListener() {

            /**
             * (non-Javadoc). 
             * @see org.galvilio.clients.DataListener#handleData(java.util.ArrayList)
             */
            @Override
            public void handleData(ArrayList<Persistable> data) {

                if (data != null && data.size() == 1) {
                    GlucoseMeter meter = (GlucoseMeter) data.get(0);
                    id.set(meter.getID());
                    latch.countDown();
                } else
                    latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException ex) {
            logger.error("Ignoring InterruptedException", ex);
        }

        // Unknown meters are inserted. The result can still be -1 if the insert response holds no
        // meter.
        if (id.get() == -1)
            id.set(newGlucoseMeter(meter));

        return id.get();
    }

    /**
     * Get the ID of the supplied insulin pump. If the pump is not already in
     * the database then it will be inserted.
     * 
     * @param pump the pump
     * @return int
     */
    public int getInsulinPumpID(InsulinPump pump) {

        final CountDownLatch latch = new CountDownLatch(1);
        // -1 marks "not found". The lookup must match serial number, manufacturer and model
        // exactly.
        final AtomicInteger id = new AtomicInteger(-1);
        
        // serialNumber == ?, manufacturer == ?, model == ?
        String criteria = "serialNumber == \"" + pump.getSerialNumber() + "\" && " + "manufacturer == \""
                + pump.getManufacturer() + "\" && " + "model == \"" + pump.getModel() + "\"";

        DataRequest dataRequest = new DataRequest(InsulinPump.class, criteria, null, null, 0, 1l, null, null);

        getClient().sendDataRequest(dataRequest, new DataListener() {

            /**
             * (non-Javadoc). 
             * @see org.galvilio.clients.DataListener#handleData(java.util.ArrayList)
             */
            @Override
            public void handleData(ArrayList<Persistable> data) {

                if (data != null && data.size() == 1) {
                    InsulinPump pump = (InsulinPump) data.get(0);
                    id.set(pump.getID());
                    latch.countDown();
                } else
                    latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException ex) {
            logger.error("Ignoring InterruptedException", ex);
        }

        // Unknown pumps are inserted. The result can still be -1 if the insert response holds no
        // pump.
        if (id.get() == -1)
            id.set(newInsulinPump(pump));

        return id.get();
    }

    /**
     * Send new reading data to the db.
     * 
     * @param reading the reading
     */
    public void newReading(Reading reading) {
        getClient().getSession().sendData(reading);
    }

    /**
     * New glucose meter.
     * 
     * @param meter the meter
     * @return int
     */
    private int newGlucoseMeter(GlucoseMeter meter) {

        final AtomicInteger newID = new AtomicInteger(-1);

        final CountDownLatch latch = new CountDownLatch(1);

        getClient().getSession().sendDataNewGlucoseMeter(meter, new DataListener() {

            /**
             * (non-Javadoc). 
             * @see org.galvilio.clients.DataListener#handleData(java.util.ArrayList)
             */
            @Override
            public void handleData(ArrayList<Persistable> data) {
                if (data != null && !data.isEmpty()) {
                    GlucoseMeter newMeter = (GlucoseMeter) data.get(0);
                    newID.set(newMeter.getID());
                }
                
                // Counts down even when the response is null or empty, so the wait ends and the ID
                // stays -1.
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException ex) {
            logger.error("Ignoring InterruptedException", ex);
        }

        return newID.get();
    }

    /**
     * New insulin pump.
     * 
     * @param pump the pump
     * @return int
     */
    private int newInsulinPump(InsulinPump pump) {

        final AtomicInteger newID = new AtomicInteger(-1);

        final CountDownLatch latch = new CountDownLatch(1);

        getClient().getSession().sendDataNewInsulinPump(pump, new DataListener() {

            /**
             * (non-Javadoc). 
             * @see org.galvilio.clients.DataListener#handleData(java.util.ArrayList)
             */
            @Override
            public void handleData(ArrayList<Persistable> data) {
                if (data != null && !data.isEmpty()) {
                    InsulinPump newPump = (InsulinPump) data.get(0);
                    newID.set(newPump.getID());
                }
                // Counts down even when the response is null or empty, so the wait ends and the ID
                // stays -1.
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException ex) {
            logger.error("Ignoring InterruptedException", ex);
        }

        return newID.get();
    }

    /** 
     * (non-Javadoc). 
     * @see org.galvilio.clients.ServerConnectionListener#serverConnectionLost()
     */
    @Override
    public void serverConnectionLost() {
        
        // Set before the screens change, so the next serverConnectionConnected treats it as a
        // reconnect rather than a first connect.
        lostConnection = true;
        
        getGui().closeAllScreens();
        getGui().setScreen(ScreenType.RECONNECTING_SCREEN);
    }

    /** 
     * (non-Javadoc). 
     * @see org.galvilio.clients.ServerConnectionListener#serverConnectionConnected()
     */
    @Override
    public void serverConnectionConnected() {

        // if we lost connection and are logged in, try to authenticate
        if (lostConnection && loggedIn) {
            
            // The stored password is already hashed, so it goes to authenticateAlreadyHashed
            // rather than the plain login.
            UsernamePassword usernamePassword = getClient().getUsernamePassword();
            
            // try to login with username/already-hashed-password
            boolean authenticated = getClient().authenticateAlreadyHashed(usernamePassword.getUsername(), usernamePassword.getPassword()
                    .toCharArray());
            
            // On success, loggedIn() sets the session up again, and the return skips the login
            // screen below. On failure the loggedIn flag stays true and the code falls through.
            if (authenticated) {
                // we can just carry on as before
                loggedIn();
                lostConnection = false;
                getGui().closeScreen(ScreenType.RECONNECTING_SCREEN);
                return;
            }
        }

        // if connection was lost, close the reconnecting screen
        if (lostConnection)
            getGui().closeScreen(ScreenType.RECONNECTING_SCREEN);
        
        // if multiuser go to the login screen
        if (HomeSettings.MULTIUSER)
            setScreen(ScreenType.SCREEN_LOGIN);
    }

    /** 
     * (non-Javadoc). 
     * @see org.galvilio.clients.ServerConnectionListener#serverConnectionConnecting()
     */
    @Override
    public void serverConnectionConnecting() {
        
    }

    /** 
     * (non-Javadoc). 
     * @see org.galvilio.clients.ServerConnectionListener#serverConnectionFailed()
     */
    @Override
    public void serverConnectionFailed() {
        
        getGui().closeAllScreens();
        // All screens are cleared first, so this closable message is the only one showing.
        showMessageScreen(MessageType.CONNECTION_FAILED, "Connection failed.", true, "connection-failed-title");
    }

    /**
     * New version available.
     * 
     * @param location the location
     */
    @Override
    public void newerVersionAvailable(String location) {

        // Proceeds only if the notice was actually shown. Otherwise nothing is downloaded and the
        // client keeps running.
        if (showMessageScreen(MessageType.INFO, "A new version of Axon T4NET is available. You will need to install "
                + "this new version to continue. Click OK to start downloading the new version.", true, "new-version-title")) {            
            
            // start the download thread and show the download panel
            final VersionDownloader downloader = new VersionDownloader(location);
            // The progress screen's action stops the download. The join below then returns, and
            // isCompleted decides which message follows.
            showMessageScreen(MessageType.PROGRESS, "Downloading new version of Axon T4NET...", new ActionListener() {
                
                /**
                 * (non-Javadoc). 
                 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
                 */
                @Override
                public void actionPerformed(ActionEvent event) {
                    downloader.stopDownload();
                }
            }, false, "downloading-title");
            downloader.start();

            // wait for thread to complete
            try {
                logger.info("Waiting for download to complete");
                // Blocks this thread until the download thread ends, whether it finished or was
                // stopped.
                downloader.join();
            } catch (InterruptedException ex) {
                logger.error(ex);
            }
            
            // hide progress window
            closeScreen(ScreenType.SCREEN_MESSAGE_PANEL);

            // if the download finished successfully...
            if (downloader.isCompleted()) {
                
                showMessageScreen(MessageType.INFO, "New version downloaded. You will now be guided through installing the new version.", true, "downloaded-title");

                // run the file we just downloaded
                int value = -1;
                try {
                    
                    // Runs the downloaded file and waits for it. value stays -1 if launching or
                    // waiting fails, which counts as not installed.
                    Process process = Runtime.getRuntime().exec(downloader.getTempFilename());
                    process.waitFor();
                    value = process.exitValue();
                    logger.info("Install exit value: " + value);
                    
                } catch (IOException ex) {
                    logger.error("Unhandled IOException. Ignoring.", ex);
                } catch (InterruptedException ex) {
                    logger.error("Unhandled InterruptedException. Ignoring.", ex);
                }

                if (value == 0) {
                    showMessageScreen(MessageType.INFO, "New version installed. You will need to restart Axon T4NET to continue. Click OK to exit.", true, "new-version-installed-title");
                } else {
                    showMessageScreen(MessageType.INFO, "New version not installed. You will need to restart Axon T4NET to try again.", true, "new-version-installed-title");
                }
            } else {
                showMessageScreen(MessageType.INFO, "New version not downloaded. You will need to restart Axon T4NET to try again.", true, "not-downloaded-title");
            }

            // either way we need to exit now
            logger.debug("Calling exit");
            // Every outcome of the download ends the process with status 0.
            exit(0);
        }
    }
    
    /**
     * Change password requested.
     */
    @Override
    public void changePassword() {
    }

    /**
     * Logoff requested.
     */
    @Override
    public void logoff() {
    }
    
    /**
     * Remote party has stopped the call.
     * 
     * @param call the call object that has been stopped
     */
    public void callStop(Call call) {

        showMessageScreen(MessageType.INFO, "The call was ended", true, "call-ended-title");
        setScreen(ScreenType.SCREEN_MENU);     
    }

	/**
	 * Calls the patient's practitioner. Needs the client's user to be a Patient with a GP, or the
	 * cast or getGp() call fails. The call handler is marked as calling before the call is sent.
	 */
	public void callPractitioner() {
		Patient pat = (Patient)getClient().getUser();
		Caller caller = new Caller(pat.getId(), pat.getName());
		Caller gpCaller = new Caller(pat.getGp().getId(), "a Healthcare Professional");
		// Declared final so the cancel listener below can capture it and stop this exact call.
		final Call call = new Call(caller, CallType.PRACTITIONER_CALL);
		call.addCallee(gpCaller);
		// Marked as calling before the screen is shown and the call is sent. The cancel action
		// clears it again.
		getClient().getCallHandler().setCalling(true, CallType.PRACTITIONER_CALL);
		// No next screen: the full-screen GUI would switch to it at once, away from Cancel.
		// Shown before the call is sent, so a reply (a decline) can only replace it, not be covered by it.
		showMessageScreen(MessageType.PROGRESS, "Calling " + gpCaller.getName(),
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						// Runs when the progress screen's action fires, and sends a stop for
						// the call started above.
						getClient().sendCallStop(call);
						// Clears the calling state set above, so another call can be started.
						getClient().getCallHandler().setCalling(false);
					}}, false, "calling-title");
		getClient().sendCall(call);
	}

    /**
     * Exit requested.
     * 
     * @param value value to exit with
     */
    public void exit(int value) {

        logger.info("exit: called.");
        // The GUI is shut down first, because System.exit does not return.
        getGui().exit();

        // and then exit
        System.exit(value);
    }
    
    /**
     * Retry connection.
     */
    @Override
    public void retryConnection() {

        // show the starting screen while the retry takes place
        setScreen(ScreenType.SCREEN_STARTING);
        
        // test current connection
        if (getClient().getSession().isConnected())
            getClient().getSession().sendLogoff();
        
        // set up a new session and give it to the client
        HomeSession session = new HomeSession(getClient());
        // The old session is logged off, if still connected, before it is replaced. The listener
        // is then added to the new session, because the old session and its listeners are dropped.
        getClient().setSession(session);

        // and start it
        session.start();
        
        // monitor connection state
        getClient().getSession().addServerConnectionListener(this);
    }

    /**
     * Read data from smart pix device.
     * 
     * @param lang the lang bundle
     * @return True if successful, False if we exit due to an error or because
     * the user has clicked cancel
     */
    public boolean readSmartPix(ResourceBundle lang) {

        // if we are already running, inform the user and return
        if (smartPix == null) {
            // A non-null smartPix means a read is under way. Every failure path sets it back to
            // null so the next call can start; the success path clears it after the file is read.
            smartPix = new SmartPix();
        } else {
            closeScreen(ScreenType.SCREEN_MESSAGE_PANEL);
            showMessageScreen(MessageType.INFO, lang.getString("smartpix_already_running"), true, "smartpix-already-running-title");
            if (!HomeSettings.INTERNAL_FRAMES)
                setScreen(ScreenType.SCREEN_READINGS);
            logger.debug("readSmartPix: Already reading. Aborting.");
            return false;
        }

        // if the smartPix could not be found...
        if (smartPix.findSmartPixPath() == null) {
            closeScreen(ScreenType.SCREEN_MESSAGE_PANEL);
            showMessageScreen(MessageType.INFO, lang.getString("smartpix_not_found"), true, "smartpix-not-found-title");
            if (!HomeSettings.INTERNAL_FRAMES)
                setScreen(ScreenType.SCREEN_READINGS);
            // return, leaving smartPix as null as we want to be able to open
            // the panel again and re-enter
            smartPix = null;
            return false;
        }

        // tell the device to dump a file that contains the glucose and device
        // data
        File sourceFile = null;
        // cancelSmartPixRead sets smartPix to null, so it is checked before use here and again
        // below.
        if (smartPix != null) {
            // A null file from waitForXML is sorted below into a cancel, a time-out or another
            // failure.
            smartPix.sendAutoscanSequence();
            sourceFile = smartPix.waitForXML();
        }

        // the method should have returned a file, if it has not then there
        // has been a problem and we need to update the panel
        if (sourceFile == null) {

            // if we still havn't got the file and the user has not cancelled...
            if (smartPix == null || smartPix.isCancelled()) {
                // user has clicked cancel button or pressed escape
            } else if (smartPix.timedOut()) {
                closeScreen(ScreenType.SCREEN_MESSAGE_PANEL);
                showMessageScreen(MessageType.INFO, lang.getString("timed_out") + "</p><p>" + lang.getString("check_device_distance"), true, "check-distance-title");

            } else {
                closeScreen(ScreenType.SCREEN_MESSAGE_PANEL);
                showMessageScreen(MessageType.INFO, lang.getString("upload_failed_unknown") + "</p><p>" + lang.getString("please_report_this"), true, "upload-failed-title");
            }            
            
            if (!HomeSettings.INTERNAL_FRAMES)
                setScreen(ScreenType.SCREEN_READINGS);
            smartPix = null;
            return false;
        }

        Date dateFromDevice = null;
        Patient patient = (Patient) getClient().getUser();

        // check if the file is for a glucose or insulin device, starts with "g" or "i". invoke the correct
        // reading method
        if (sourceFile.getName().toLowerCase().startsWith("i")) {
            // The file name prefix picks the parser: "i" for a pump, "g" for a meter. Any other
            // name reads nothing and leaves the date null.
            dateFromDevice = readInsulinPump(sourceFile, patient);
        } else if (sourceFile.getName().toLowerCase().startsWith("g")) {
            dateFromDevice = readGlucoseMeter(sourceFile, patient);
        }

        // delete the smartpix object
        smartPix = null;

        // set up the final message with exception
        String exceptionMessage = "";

        // if the devices date could not be determined, log an error 
        if (dateFromDevice == null) {
            // A missing date is only logged. The upload is still reported as successful.
            logger.error("Device date is null.");
        }
        // otherwise check if the date was in the expected range
        else if (!dateIsInRange(dateFromDevice)) {
            // These fragments begin by closing a paragraph, so the message is expected to be shown
            // as HTML inside one.
            exceptionMessage += "</p><p>&nbsp;</p>";
            exceptionMessage += "<p>" + lang.getString("device_date_incorrect") + "</p>";
            exceptionMessage += "<p>" + lang.getString("device_date_is") + ": "
                    + dateFromDevice.toString() + "</p>";
            exceptionMessage += "<p>" + lang.getString("system_date_is") + ": "
                    + new Date(getClient().getServerTime()).toString();
        }

        // update the GUI
        closeScreen(ScreenType.SCREEN_MESSAGE_PANEL);
        // exceptionMessage is empty when the date is in range, which leaves only the success text.
        showMessageScreen(MessageType.INFO, lang.getString("upload_successful") + exceptionMessage, true, "upload-successful-title");

        // notify the device update listeners
        notifyDeviceUpdateListeners();

        return true;
    }

    /**
     * Cancel the smart pix read.
     */
    public void cancelSmartPixRead() {
        
        if (smartPix == null) {
            logger.debug("Ignoring cancel - smartPix is null");
            return;
        }
        
        // smartPix is also cleared here, so readSmartPix sees the cancel and a new read can start.
        smartPix.cancelRead();
        smartPix = null;
    }
    
    /**
     * Read glucose meter from the device.
     * 
     * @param file the file
     * @param patient the patient
     * @return the date
     */
    private Date readGlucoseMeter(File file, Patient patient) {
        
        // generate the parser
        AccuChekGlucoseMeterXMLParser parser = new AccuChekGlucoseMeterXMLParser(file.getAbsolutePath(), patient);
        
        // parse the xml file
        parser.parse();

        // register our listener
        parser.addDeviceListener(new DeviceListener() {
            
            /** 
             * (non-Javadoc). 
             * @see org.galvilio.clients.devices.DeviceListener#readingReceived(org.galvilio.readings.Reading)
             */
            @Override
            public void readingReceived(Reading reading) {
                // Each reading the parser reports is sent to the server as it arrives.
                newReading(reading);
            }
        });
        
        // retrieve the meterID from the database (and insert the meter if it's
        // not already there)
        GlucoseMeter glucoseMeter = parser.getGlucoseMeter();
        // The patient ID is set before the lookup, so a newly inserted meter belongs to this
        // patient.
        glucoseMeter.setPatientID(patient.getId());
        // Both the lookup and the insert block until answered. processReadings then gets the
        // newest stored timestamp (0 if none) and this meter ID.
        int meterID = getGlucoseMeterID(glucoseMeter);
        
        // process the readings, supplying the timestamp of the most recent
        // reading that is already in the db, then get the date
        parser.processReadings(getTimeOfLastBGReading(meterID), meterID);
        
        return parser.getDate();
    }
    
    /**
     * Read insulin pump from the device.
     * 
     * @param file the file
     * @param patient the patient
     * @return the date
     */
    private Date readInsulinPump(File file, Patient patient) {

        // generate the parser
        AccuChekInsulinPumpXMLParser parser = new AccuChekInsulinPumpXMLParser(file.getAbsolutePath(), patient);

        // parse the xml file
        parser.parse();

        // register our listener
        parser.addDeviceListener(new DeviceListener() {
            
            /** 
             * (non-Javadoc). 
             * @see org.galvilio.clients.devices.DeviceListener#readingReceived(org.galvilio.readings.Reading)
             */
            @Override
            public void readingReceived(Reading reading) {
                newReading(reading);
            }
        });
        
        // retrieve the pumpID from the database (and insert the pump if it's
        // not already there)
        InsulinPump insulinPump = parser.getInsulinPump();
        // The patient ID is set before the lookup, so a newly inserted pump belongs to this
        // patient.
        insulinPump.setPatientID(patient.getId());
        // Both the lookup and the insert block until answered. processReadings then gets the
        // newest stored timestamp across basal and bolus (0 if none) and this pump ID.
        int pumpID = getInsulinPumpID(insulinPump);

        // process the readings, supplying the timestamp of the most recent
        // reading that is already in the db, then get the date
        parser.processReadings(getTimeOfLastInsulinReading(pumpID), pumpID);

        return parser.getDate();
    }
    
    /**
     * Date is in range.
     * 
     * @param inputDate the input date
     * @return True if inputDate within 3000 seconds (50 minutes) of the server's
     * date
     */
    private boolean dateIsInRange(Date inputDate) {
        
        // A null date counts as in range, so no date warning is shown for it.
        if (inputDate == null) {
            logger.info("Medical device returned an invalid date.");
            return true;
        }
        
        // Times are compared in whole seconds with a 3,000-second margin. Example: a server time
        // of 10,000 s accepts device times from 7,001 to 12,999 s; the bounds themselves fail.
        long currentServerDate = getClient().getServerTime() / 1000;
        long dateCheckLow = currentServerDate - 3000;
        long dateCheckHigh = currentServerDate + 3000;

        long deviceDate = inputDate.getTime() / 1000;
        // check the time is in range
        if (deviceDate > dateCheckLow && deviceDate < dateCheckHigh)
            return true;
        
        return false;
    }
    
    /**
     * New blood glucose profile.
     * 
     * @param profile the profile
     */
    public void newBloodGlucoseProfile(BloodGlucoseProfile profile) {
        
        // No profile is sent while isUpdating() is true; the change is dropped, not queued.
        if (isUpdating()) {
            return;
        }
        
        logger.debug("New blood glucose profile: " + profile);
        
        // This sendData call takes a list, so the single profile is wrapped in one.
        ArrayList<Persistable> data = new ArrayList<Persistable>();
        data.add(profile);
        
        getClient().getSession().sendData(data);
    }    
}
