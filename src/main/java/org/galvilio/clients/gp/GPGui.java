/*
 * Builds and runs the GP client's main window, a card layout that switches among connecting,
 * login, patient list and patient record screens, with a status bar below. As a server connection
 * listener it moves to the connecting screen when the link drops. When the link returns, an
 * authenticated client goes back to its last screen and any other client goes to login. A
 * successful login registers for unread patient messages, then builds the patient list panel and
 * fills it from the logged-in practitioner. The list and record panels are created on first use
 * and reused after that. Call events from the controller either ask the user to accept a call or
 * hide the record panel's progress display.
 */
package org.galvilio.clients.gp;

import ChartDirector.Chart;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;
import org.galvilio.clients.ConnectingPanel;
import org.galvilio.clients.GUI;
import org.galvilio.clients.LoginPanel;
import org.galvilio.clients.Messages;
import org.galvilio.clients.PatientMessageHandler;
import org.galvilio.clients.ServerConnectionListener;
import org.galvilio.clients.UnimplementedException;
import org.galvilio.clients.usertable.UserSelectionEvent;
import org.galvilio.clients.usertable.UserSelectionListener;
import org.galvilio.shared.Call;
import org.galvilio.shared.Caller;
import org.galvilio.shared.Practitioner;

/**
 * The main window for the GP client.
 */
public class GPGui extends JFrame implements GUI, ServerConnectionListener
{
	
	private static final Logger logger = Logger.getLogger(GPGui.class);
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Card names under which panels are added to the card layout; every show() call must use the
	 * same strings.
	 */
	private static final String CONNECTING_SCREEN    = "Connecting";
	private static final String LOGIN_SCREEN         = "Login";
	private static final String PATIENT_LIST_SCREEN  = "Patient List";
	private static final String PATIENT_RECORD_SCREEN = "Patient Record";

	private GPGuiController guiController;
	
	private JPanel cards = new JPanel(new CardLayout());
	
	private ConnectingPanel connectingPanel = null;
	
	private LoginPanel loginPanel = null;
	
	private PatientRecordPanel recordPanel;
	
	private PatientListPanel listPanel;
	
	private StatusBar status = null;
		
	/**
	 * Name of the last login, list or record card shown, used to restore the view after a
	 * reconnect; stays null until one of those screens has been shown.
	 */
	private String previousScreen = null;
	
	/**
	 * False only until the first showPatientListScreen call, which the login listener makes before
	 * the list panel has a session; every later call reloads the table.
	 */
	private boolean reloadPatientTableRequired = false;
	
	/**
	 * Returns the patientRecordController, which allows an external call to the indivudual panels inside the patientRecordPanel;
	 * @return patientRecordController
	 */
	public PatientRecordController getPatientRecordController(){
		// Throws NullPointerException until a patient record has been opened, because recordPanel
		// is created only by showPatientRecordScreen.
		return recordPanel.getController();
	}
	
	
	/**
	 * Constructor for GUI
	 * @param guiController
	 */
	public GPGui(GPGuiController guiController)
	{
		super();
		
		// If the platform look and feel cannot be loaded, the failure is printed or logged and the
		// default Swing look is kept; construction continues in every case.
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (UnsupportedLookAndFeelException e)
		{
			// Ignore this - we just use the default.
			System.out.println("Unable to load native look and feel");
		}
		catch (ClassNotFoundException e)
		{
			logger.error("Unhandled ClassNotFoundException. Ignoring.",e);	
		}
		catch (InstantiationException e)
		{
			logger.error("Unhandled InstantiationException. Ignoring.",e);	
		}
		catch (IllegalAccessException e)
		{
			logger.error("Unhandled IllegalAccessException. Ignoring.",e);
		}
		

		setTitle(Messages.getString("title"));
		
		setMinimumSize(new Dimension(800,650));
		
		/* Need this to handle reconnections, etc. */
		guiController.getSession().addServerConnectionListener(this);
		
		/* Set up the class members */
		this.guiController = guiController;
		
		
		// The controller field is assigned just above and must be set before init(), because the
		// status bar, the listeners and the connection check in init() all read it.
		init();
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(cards,BorderLayout.CENTER);	
		
		getContentPane().add(panel);
		
		setJMenuBar(new GPMenuBar(guiController));
		
		pack();
		
		// Closing the window exits the JVM rather than only disposing of the frame.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		setVisible(true);
	}
	
	public void init()
	{
		logger.debug("Initialising GP GUI");
		
		Chart.setLicenseCode("CHARTDIRECTOR-LICENSE-CODE");
		
		setLayout(new BorderLayout());

		status = new StatusBar(guiController, Messages.getString("welcome"));

		add(status, BorderLayout.SOUTH);
		
		/* Connecting panel */
		connectingPanel = new ConnectingPanel();
		
		/* Login panel */
		loginPanel = new LoginPanel();

		/* Add connecting panel and login panel to card layout */
		cards.add(connectingPanel, CONNECTING_SCREEN);
		// Only the connecting and login cards exist at startup; the list and record cards are
		// added the first time they are shown.
		cards.add(loginPanel, LOGIN_SCREEN);
		
		/* Configure the connecting panel */
		connectingPanel.addRetryListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Retry replaces the current session with a newly started one through the
				// controller.
				guiController.retryConnection();	
			}
		});
		
		/* Configure the login panel (and attempt authentication) */
		loginPanel.addLoginListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				logger.debug("*** Logging in...");
				
				loginPanel.setMessage(Messages.getString("checking_details"));
									
				String username = loginPanel.getUsername();
				char[] password = loginPanel.getPassword();
				
				// The fields are cleared right after they are read, so the entered credentials
				// leave the panel whatever the authentication result.
				loginPanel.clearDetails();
								
				//authenticate in CONTROLLER
				boolean authCorrect = guiController.authenticate(username,password);
				logger.debug("authCorrect = " + authCorrect);

				/* If authCorrect is true, log in and show patient list screen */
				if (authCorrect)
				{

					// Log in with the server
					guiController.getSession().loggedIn();
					
					// Retrieve messages.
					PatientMessageHandler pmHandler = guiController.getSession().getPMHandler();
					// The controller is registered before the fetch, so as a
					// PatientMessageUpdateListener it can receive updates about the fetched unread
					// messages.
					pmHandler.registerListener(guiController);
					pmHandler.fetchReceivedUnreadMessages();
					
					// This cast requires the GP client's user to be a Practitioner; any other User
					// type throws ClassCastException here.
					Practitioner pract = (Practitioner) guiController.getUser();
									
	                // A record panel exists only if a patient was opened during an earlier login,
	                // so it is pointed at the new session.
	                if(recordPanel!=null)
	                    recordPanel.setSession(guiController.getSession());
					
					// On the first login this creates the list panel and skips loadData because
					// reloadPatientTableRequired is still false; the explicit loadData below runs
					// once the session, patients and configurations are set.
					showPatientListScreen();
					
					// this created the listPanel, so we need to set the session
					// and load up the patient table
					assert(null != listPanel);
					
					listPanel.setSession(guiController.getSession());
					Collection patients = pract.getPatients();
				
					listPanel.setPatients(patients); 
					
					listPanel.setPractitioner(pract);
					logger.debug("Table configs: "+pract.getPatientTableConfigurations().size()+": "+pract.getPatientTableConfigurations());
					listPanel.setTableConfigs(pract.getPatientTableConfigurations());
					listPanel.loadData();
					
					logger.debug("Got "+patients.size() + " patients");

					// With groups the title reads, for example, "title - Ward A - Dr X" using the
					// first group; with none the group part is empty, giving "title -  - Dr X".
					if (pract.getNumGroups() > 0 && pract.getGroup(0) != null) 
					{
						setFrameTitle(pract.getName(),pract.getGroup(0).getName()); 
					} 
					else 
					{
						setFrameTitle(pract.getName(),""); 
					}	
				} 
				else
				{
					loginPanel.setMessage(Messages.getString("incorrect_login_details"));
					// validate() lays the container out again so the new error message is shown.
					validate();
				}
			}
		});
		
		loginPanel.addForgottenPasswordListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String username = loginPanel.getUsername();
				
				// If no username has been typed, the button does nothing and no dialog appears.
				if (username == null || username.length() < 1)
				{
					return;
				}
				
				int response = JOptionPane.showConfirmDialog(loginPanel,Messages.getString("password-reset-confirm"),Messages.getString("password-reset-confirm-title"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
				
				if (response == JOptionPane.YES_OPTION)
				{
					// A reminder is requested only after the user confirms with Yes.
					guiController.getClient().requestPasswordReminder(username);
					JOptionPane.showMessageDialog(loginPanel,Messages.getString("password-reset-sent"));
				}
			}
		});
		
		add(cards,BorderLayout.NORTH);

		// With no connection yet, the connecting screen is shown until the connection listener
		// switches screens; a session that connected first goes on as the listener would.
		if (!guiController.getClient().getSession().isConnected())
		{
            logger.debug("init() -> showConnectingScreen()");
			showConnectingScreen();
		}
		else
		{
			serverConnectionConnected();
		}
		
		
	}
	
	public void showConnectingScreen()
	{
		status.reset();
		
		logger.debug("Showing connecting screen");
		
		CardLayout layout = (CardLayout) cards.getLayout();

		layout.show(cards, CONNECTING_SCREEN);
	}
	
	public void showLoginScreen()
	{
		status.reset();
		
		logger.debug("Showing login screen");
		loginPanel.setEnabled(true);
		CardLayout layout = (CardLayout) cards.getLayout();
		layout.show(cards, LOGIN_SCREEN);

		previousScreen = LOGIN_SCREEN;
		repaint();
	}
	
	public void showPatientListScreen()
	{    
		// Built once; its logout listener only logs, and selecting a patient opens that patient's
		// record.
		if (listPanel == null)
		{
			listPanel = new PatientListPanel(guiController);
			listPanel.addLogoutActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					logger.debug("Log out");	
				}
			});
			listPanel.addPatientSelectionListener(new UserSelectionListener()
					{
						public void userSelected(UserSelectionEvent e)
						{
							int userID = e.getUserID();	
							logger.debug("Patient " + userID + " selected");			

							// An ID of -1 is treated as no patient selected and is ignored.
							if(userID!=-1)
							{
							    showPatientRecordScreen(userID);
							}
						}
					});
			cards.add(listPanel, PATIENT_LIST_SCREEN);
		} 
		
		CardLayout layout = (CardLayout) cards.getLayout();
		layout.show(cards, PATIENT_LIST_SCREEN);
			
		previousScreen = PATIENT_LIST_SCREEN;
		
		// When the window is first created the table is loaed for the first 
		// time. The login listener (loginPanel.addLoginListener) sets up the 
		// connection to the database via listPanel.setSession(guiController.getSession()).
		// If this method is called, and the table needs to be reloaded, it
		// needs to have a valid database connection. This
        // method is called before the connection to the database's been set up, so we use
        // reloadPatientTableRequired to stop it from loading in this instance.
		if (reloadPatientTableRequired)
		    listPanel.loadData();
		
		// Set after the check, so only the first call skips the reload.
		reloadPatientTableRequired = true;
	}

	void showPatientRecordScreen(int patientID)
	{
		// The record panel is built once for the first patient and later reused by changing its
		// patient and practitioner, so its main-menu listener is added only once.
		if(recordPanel==null)
        {
            recordPanel = new PatientRecordPanel(guiController, patientID,(Practitioner) guiController.getUser());
            recordPanel.addMainMenuListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent event)
                        {
                            showPatientListScreen();
                        }
                    });
            cards.add(recordPanel, PATIENT_RECORD_SCREEN);
        }
		else
		{
		    recordPanel.setPatient(patientID,(Practitioner) guiController.getUser());
		}
		
        
		CardLayout layout = (CardLayout) cards.getLayout();
        layout.show(cards, PATIENT_RECORD_SCREEN);
        
		previousScreen = PATIENT_RECORD_SCREEN;
	}

	
	/**
	 * Disables login input and shows the reconnection message before switching to the connecting
	 * card; previousScreen is kept so that serverConnectionConnected can restore it.
	 */
	public void serverConnectionLost()
	{
		status.reset();
		
		logger.debug("serverConnectionLost()");
		
		loginPanel.setEnabled(false);
		
		connectingPanel.showReconnectionMessage();
		
		showConnectingScreen();
	}

	public void serverConnectionConnected()
	{
		logger.debug("serverConnectionConnected()");
		
		// Runs on each connect, including from init() when the session is already connected.
		loginPanel.setServerAddress(guiController.getSession().getServerHostname());
		
		// An authenticated client returns to previousScreen, or stays on the current card if none
		// was recorded; an unauthenticated one gets the login screen.
		if (guiController.getClient().isAuthenticated())
		{
			status.update();
		
			if (previousScreen != null)
			{
				CardLayout layout = (CardLayout) cards.getLayout();
				layout.show(cards, previousScreen);
			}
		}
		else
		{
			loginPanel.setEnabled(true);
			
			showLoginScreen();	
		}
	}

	/**
	 * The connecting card stays visible and only its message changes, leaving its retry button as
	 * the way to start a new session.
	 */
	public void serverConnectionFailed()
	{
		status.reset();
		
		connectingPanel.showConnectionFailedMessage();
	}

	public void serverConnectionConnecting()
	{
		logger.debug("Unimplemented method called: serverConnectionConnecting.");
	}

	public void newerVersionAvailable(String version)
	{
		logger.debug("Unimplemented method called: newerVersionAvailable.");
	}
	
	/**
	 * Returns true only if the call names a caller and the user answers Yes in the blocking
	 * dialog; GPCallHandler.callNotified returns this result.
	 */
	public boolean callReceived(Call call)
	{
		Caller user = call.getCaller();
		
		// recordPanel is null until a patient record has been opened.
		if (recordPanel != null)
			recordPanel.getController().hideProgressPanel();
		
		if (user != null)
		{
			// The caller's name fills the first placeholder ({0}) of the call_received_from
			// message.
			return (JOptionPane.showConfirmDialog(this,MessageFormat.format(Messages.getString("call_received_from"),user.getName()),Messages.getString("call_received"),JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);	
		}
		else
		{
			return false;
		}
	}
	public void callDeclined(String message)
	{
		if (recordPanel != null)
			recordPanel.getController().hideProgressPanel();
		
		JOptionPane.showMessageDialog(this, message, "Call Declined", JOptionPane.ERROR_MESSAGE);
	}
	public void callStart(Call call)
	{
		logger.debug("callStart()");
		if (recordPanel != null)
			recordPanel.getController().hideProgressPanel();
	}
	
	public void callStop(Call call, boolean local)
	{
		logger.debug("callStop(" + call + ")");
		if (recordPanel != null)
			recordPanel.getController().hideProgressPanel();
	}

	private void setFrameTitle(String pName, String groupName)
	{
		this.setTitle(Messages.getString("title") + " - " + groupName + " - " + pName );  
	}

	/**
	 * Throws NullPointerException if no record panel exists yet; statusClicked opens a record
	 * first, so the panel is there.
	 */
	public void switchToScreen(PatientRecordPanel.Screen screen)
	{
		recordPanel.switchToScreen(screen);
	}

    public void updateStatusBar() {
        status.update();
        
    }

    /**
     * Reports that separate windows are not used; the two popup methods below always throw
     * UnimplementedException instead of opening one.
     */
    public boolean useWindows() {
        return false;
    }

    public void showAsPopupWindow(String name, JPanel panel) throws UnimplementedException {
        throw new UnimplementedException("Unimplemented for non-framed GUIs.");
    }

    public void removePopupWindow(String name) throws UnimplementedException {
        throw new UnimplementedException("Unimplemented for non-framed GUIs.");
    }
}
