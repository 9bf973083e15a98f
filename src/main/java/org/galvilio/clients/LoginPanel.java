/*
 * Wraps a LoginDisplayPanel in a ClientPanel titled from the login resource bundle. Listener
 * registration, credential reads, messages, the server address and enablement are all passed
 * straight to that panel.
 */
package org.galvilio.clients;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class LoginPanel extends ClientPanel {

	private static final Logger logger = Logger.getLogger(LoginPanel.class);

	private static final long serialVersionUID = 1L;

	private static final String BUNDLE = "org.galvilio.clients.resources.LoginPanelResources";

	private LoginDisplayPanel panel;

	public LoginPanel() {
		// A null base colour is handed on to ClientPanel as is.
		this(null);
	}

	public LoginPanel(Color baseColor) {
		// Starts with an empty title, which is replaced once the bundle is loaded.
		super("", baseColor);
		// getBundle throws MissingResourceException if the bundle is absent, which aborts
		// construction.
		ResourceBundle rb = ResourceBundle.getBundle(BUNDLE);

		setTitle(rb.getString("log_in"));
		// The display panel gets the same bundle, so both read their strings from one source.
		panel = new LoginDisplayPanel(rb);

		setBottom(panel);
	}

	public void addLoginListener(ActionListener l) {
		panel.addLoginListener(l);
	}

	public void addForgottenPasswordListener(ActionListener l) {
		panel.addForgottenPasswordListener(l);
	}

	public String getUsername() {
		return panel.getUsername();
	}

	public char[] getPassword() {
		return panel.getPassword();
	}

	public void setMessage(String message) {
		logger.debug("Setting message " + message);
		panel.setMessage(message);
	}

	public void setServerAddress(String address) {
		panel.setServerAddress(address);
	}

	/**
	 * Affects the login & forgotten password buttons.
	 * 
	 * @param enabled
	 *            whether the buttons are enabled
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// The display panel toggles only its two buttons.
		panel.setEnabled(enabled);
	}

	public void clearDetails() {
		panel.clearDetails();
	}
}
