/*
 * Home-unit client: it gives the base Client the GUI controller and a HomeCallHandler built on
 * that same controller, and when a HomeSession is set it registers itself as that session's
 * connection listener. On connection in single-user mode it logs in at once with the unit ID and
 * unit password, then either tells the GUI it is logged in or shows an invalid-login message that
 * waits for a reply. The server revision is kept in a synchronized field.
 */
package org.galvilio.clients.home;

import org.apache.log4j.Logger;
import org.galvilio.clients.Client;
import org.galvilio.clients.MessageType;
import org.galvilio.clients.Messages;
import org.galvilio.clients.ServerConnectionListener;

public class Home extends Client implements ServerConnectionListener {

	private static final Logger logger = Logger.getLogger(Home.class);

	/**
	 * Starts at -1 until setServerRevision stores a value; both accessors synchronize on this
	 * object, so other threads read the latest write.
	 */
	private int currentRevision = -1;

	public Home(HomeGuiController guiController) {
		super(guiController);
		setCallHandler(new HomeCallHandler(guiController));
	}

	protected synchronized void setServerRevision(int revision) {
		currentRevision = revision;
	}

	protected synchronized int getServerRevision() {
		return currentRevision;
	}

	@Override
	public HomeSession getSession() {
		return (HomeSession) super.getSession();
	}

	public void setSession(HomeSession session) {
		super.setSession(session);
		// This registration is what lets the session call back serverConnectionConnected and the
		// other listener methods of this class.
		session.addServerConnectionListener(this);
	}

	@Override
	public void serverConnectionConnected() {
		logger.info("serverConnectionConnected: called");
		// In multi-user mode this method does nothing, so the login is left to another path.
		if (!HomeSettings.MULTIUSER) {
			// Unit ID as decimal text serves as the user name, e.g. unit 42 logs in as "42", with
			// the password of the unit's settings (home-unit-password).
			String username = Integer.valueOf(HomeSettings.HOME_UNIT_ID)
					.toString();
			if (authenticate(username, HomeSettings.HOME_UNIT_PASSWORD.toCharArray())) {
				logger.info("Logged in!");
				((HomeGuiController) guiController).loggedIn();
			} else {
				((HomeGuiController) guiController).showMessageScreen(
						MessageType.INFO, Messages.getString("invalid_login"),
						true, "incorrect-login-title");
			}
		}
	}

	@Override
	public void serverConnectionLost() {
	}

	@Override
	public HomeGuiController getGuiController() {
		return (HomeGuiController) super.getGuiController();
	}

	@Override
	public void serverConnectionConnecting() {
	}

	@Override
	public void serverConnectionFailed() {
	}

	@Override
	public void newerVersionAvailable(String requiredVersion) {
	}

}
