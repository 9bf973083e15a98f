/*
 * Links the GP window to the client and its session. Call events from GPCallHandler are forwarded
 * to GPGui, and patient message updates refresh the status bar. It also runs account actions
 * through dialogs. A password change hashes the old and new passwords and compares the old hash
 * with the stored credentials. Log-off and retry replace the session with a new one. The session
 * is looked up on the client at each call, so after retryConnection every method works on the new
 * session.
 */
package org.galvilio.clients.gp;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.galvilio.clients.GUIController;
import org.galvilio.clients.Messages;
import org.galvilio.clients.PasswordChangeOptionPane;
import org.galvilio.clients.PatientMessageUpdateListener;
import org.galvilio.security.UsernamePassword;
import org.galvilio.shared.Call;
import org.galvilio.shared.User;
import org.galvilio.shared.Utils;

/**
 * Handles callbacks given to the GUI
 */
public class GPGuiController extends GUIController implements PatientMessageUpdateListener {
	
	private static final Logger logger = Logger.getLogger(GPGuiController.class);
	
	public GPGui getGUI() {
		return (GPGui) super.getGUI();
	}
	
	public boolean callReceived(Call call) {
		return getGUI().callReceived(call);
	}
	
	public void callDeclined(String message) {
		getGUI().callDeclined(message);
	}
	
	public void callStart(Call call) {
		getGUI().callStart(call);
	}
	
	public void callStop(Call call, boolean local) {
		getGUI().callStop(call, local);
	}

        public User getUser() {
            return getClient().getUser();
        }

	public GPSession getSession() {
		return (GPSession) getClient().getSession();
	}

	/**
	 * Called when the session's PatientMessageHandler receives a message.
	 */
	public void pmhNotify() {
		((GPGui)gui).updateStatusBar();
	}
	
	/**
	 * Called when the PatientMessageStatus is clicked from the StatusBar.
	 */
	public void statusClicked(String pid) {
		// The ID string must be a decimal integer or parseInt throws NumberFormatException; the
		// record is opened before switching to its notes view so that the record panel exists.
		int pidInt = Integer.parseInt(pid);
		getGUI().showPatientRecordScreen(pidInt);
		getGUI().switchToScreen(PatientRecordPanel.Screen.NOTES);
	}

	public void changePassword()
	{
		if (!getClient().isAuthenticated()) {
			JOptionPane.showMessageDialog(null,Messages.getString("not_logged_in_error"),Messages.getString("change_password_title"),JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		PasswordChangeOptionPane passwordPanel = new PasswordChangeOptionPane();
		
		// Only OK (0) continues; any other answer, including closing the dialog, goes straight to
		// clearing the panel.
		int n = JOptionPane.showOptionDialog(null,passwordPanel,Messages.getString("change_password_title"),JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,null,null);
	
		logger.debug("reply: " + n); 
		
		// 0: OK
		// 1: Cancel
		if (n == 0) {
		
			char[] password = passwordPanel.getNewPassword();
			
			char[] hashedPassword = null;
			
			try {
				// Any exception from hashing leaves hashedPassword null, and that case shows the
				// passwords_not_matching message.
				hashedPassword = Utils.hash(password);
			} catch (Exception e) {
				logger.error(e);
			}
			
			if (hashedPassword == null) {
				JOptionPane.showMessageDialog(null,Messages.getString("passwords_not_matching"));
			} else {
		
				password = passwordPanel.getOldPassword();
				
				char[] oldHashedPassword = null;
				
				try {
					oldHashedPassword = Utils.hash(password);
				} catch (Exception e) {
					logger.error(e);
				}
				
				// If hashing the old password fails, no message is shown and nothing is sent.
				if (oldHashedPassword != null) {
				
					UsernamePassword userPassDets = (UsernamePassword)  getClient().getSession().getUsernamePassword();
					
					if (userPassDets == null) {
						logger.error("UsernamePassword value was null!");
						JOptionPane.showMessageDialog(null,Messages.getString("incorrect_password"));
					} else if ((userPassDets.getPassword() == null) || !(userPassDets.getPassword().equals(new String(oldHashedPassword)))) {
						JOptionPane.showMessageDialog(null,Messages.getString("incorrect_password"));
					} else {
						getClient().getSession().sendDataNewPassword(userPassDets.getUsername(),new String(hashedPassword),new String(oldHashedPassword));
					}
				}
			}
		}
		
		// Reached on every path past the login check, whether the user confirmed or cancelled.
		passwordPanel.clear();
	}
	
	public void logoff()
	{
		// Credentials are cleared from the current session before retryConnection replaces it, and
		// then the connecting card is shown.
		getSession().clearUsernamePassword();
		retryConnection();
		((GPGui)gui).showConnectingScreen();
	}

	public void retryConnection()
	{
		// Logoff is sent only while the old session is connected; a new GPSession then becomes
		// current and is started, and the GUI is registered on it so that connection events keep
		// reaching the window.
		if (getSession().isConnected())
		{
			getSession().sendLogoff();
		}

		GPSession newSession = new GPSession((GP)getClient());

		getClient().setSession(newSession);

		newSession.start();

		getSession().addServerConnectionListener(getGUI());
	}
}
