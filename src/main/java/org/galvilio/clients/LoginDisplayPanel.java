/*
 * Builds the login form: a message line, username and password fields, a read-only server address
 * field, login and forgotten-password buttons and a version line, all in a GridBag grid that
 * follows I18N.ORIENTATION. Callers attach ActionListeners to the two buttons and read the entered
 * username and password through the getters. Both buttons start disabled and stay so until
 * setEnabled(true) is called. Keys chain the form: Enter or Tab in the username field moves to the
 * password field, and from there clicks login while it is enabled.
 */
package org.galvilio.clients;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.galvilio.clients.gp.GPSettings;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;

public class LoginDisplayPanel extends DisplayPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept after construction because clearDetails reads the "secure_site" text from it again.
	 */
	private ResourceBundle rb = null;

	private JButton confirm = null;

	private JButton forgottenPassword = null;

	private JTextField usernameField = null;

	private JPasswordField passwordField = null;

	private JTextField serverSelector = null;

	private JLabel messageLabel = null;

	public LoginDisplayPanel(ResourceBundle rb) {
		super(new BorderLayout(), null);

		this.rb = rb;
		setOpaque(false);

		// A failed lookup is swallowed, so the version line just ends without an address and
		// construction carries on.
		String ipAddress = "";
		try {
			ipAddress = Utils.getPublicIPAddress();
		} catch (IOException e) {
			// The address stays empty
		}

		JLabel connectingLabel = new JLabel(rb.getString("connecting_to"));
		// Starts with GPSettings.SERVER_ADDRESS; the user cannot edit it, and only
		// setServerAddress changes it.
		serverSelector = new JTextField(GPSettings.SERVER_ADDRESS);
		serverSelector.setComponentOrientation(I18N.ORIENTATION);
		serverSelector.setEditable(false);

		JLabel versionLabel = new JLabel("Axon T4NET - v1.2 - 25-Mar-2008 - "
				+ ipAddress);
		versionLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));

		// Create the message label
		messageLabel = new JLabel();
		// Wrapped in HTML so the notice is centred; clearDetails later restores the same text
		// without this wrapper.
		messageLabel.setText("<html><center>" + rb.getString("secure_site")
				+ "</center></html>");

		messageLabel.setForeground(Color.RED);
		messageLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);
		messageLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);

		JLabel usernameLabel = new JLabel(rb.getString("username"));
		usernameField = new JTextField(15);
		usernameField.setComponentOrientation(I18N.ORIENTATION);

		usernameField.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				// Only Enter or Tab moves focus; every other key is ignored.
				if ((e.getKeyCode() == KeyEvent.VK_ENTER)
						|| (e.getKeyCode() == KeyEvent.VK_TAB)) {
					// passwordField is assigned later in this constructor, but no key event can
					// arrive before construction ends, so it is set by then.
					passwordField.requestFocus();
				}
			}

			public void keyTyped(KeyEvent e) {
			}
		});

		JLabel passwordLabel = new JLabel(rb.getString("password"));
		passwordField = new JPasswordField(15);
		passwordField.setComponentOrientation(I18N.ORIENTATION);
		passwordField.setEchoChar('*');
		passwordField.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				// Checking isEnabled stops Enter or Tab from firing the login listeners while the
				// buttons are disabled.
				if (confirm.isEnabled()
						&& ((e.getKeyCode() == KeyEvent.VK_ENTER) || (e
								.getKeyCode() == KeyEvent.VK_TAB))) {
					confirm.doClick();
				}
			}

			public void keyTyped(KeyEvent e) {
			}
		});

		// Create the buttons
		confirm = new JButton(rb.getString("log_in"));
		// Both buttons begin disabled, so until the owner calls setEnabled(true), Enter in the
		// password field does nothing.
		confirm.setEnabled(false);
		confirm.setFont(confirm.getFont().deriveFont(Font.BOLD));

		forgottenPassword = new JButton(rb
				.getString("forgotten-password"));
		forgottenPassword.setEnabled(false);

		JPanel panel = new JPanel(new GridBagLayout());
		// Labels sit against the field they name: east in left-to-right layouts, west in
		// right-to-left ones.
		int labelAnchor = I18N.ORIENTATION.isLeftToRight() ? GridBagConstraints.EAST
				: GridBagConstraints.WEST;

		panel.setOpaque(false);
		panel.setComponentOrientation(I18N.ORIENTATION);

		panel.add(messageLabel, Utils.getGridBagConstraints(messageLabel, 0, 0,
				2, 1, GridBagConstraints.CENTER, new Insets(0, 0, 20, 0)));

		panel.add(usernameLabel, Utils.getGridBagConstraints(usernameLabel, 0,
				1, labelAnchor));
		panel.add(usernameField, Utils.getGridBagConstraints(usernameField, 1,
				1, GridBagConstraints.WEST));

		panel.add(passwordLabel, Utils.getGridBagConstraints(passwordLabel, 0,
				2, labelAnchor));
		panel.add(passwordField, Utils.getGridBagConstraints(passwordField, 1,
				2, GridBagConstraints.WEST));

		// This label is anchored EAST in either orientation, unlike the username and password
		// labels, which use labelAnchor.
		panel.add(connectingLabel, Utils.getGridBagConstraints(connectingLabel,
				0, 3, GridBagConstraints.EAST));
		panel.add(serverSelector, Utils.getGridBagConstraints(serverSelector,
				1, 3, 1, 1, GridBagConstraints.WEST,
				new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));

		panel.add(confirm, Utils.getGridBagConstraints(confirm, 0, 4, 2, 1,
				GridBagConstraints.CENTER));

		panel.add(forgottenPassword, Utils.getGridBagConstraints(
				forgottenPassword, 0, 5, 2, 1, GridBagConstraints.CENTER));

		panel.add(versionLabel, Utils.getGridBagConstraints(versionLabel, 0, 6,
				2, 1, GridBagConstraints.CENTER, new Insets(60, 0, 0, 0)));

		// Add the panel to this display
		add(panel);
		// May have no effect until the panel is shown in a focused window; clearDetails asks for
		// focus again on each reset.
		usernameField.requestFocusInWindow();
	}

	/**
	 * Replaces the whole label text; callers wanting centred text must pass their own HTML, as the
	 * constructor does.
	 */
	public void setMessage(String message) {
		messageLabel.setText(message);
	}

	public void clearDetails() {
		// Resets the form for a new attempt: a null text empties each field, then the default
		// notice and username focus are restored.
		usernameField.setText(null);
		passwordField.setText(null);
		messageLabel.setText(rb.getString("secure_site"));
		usernameField.requestFocusInWindow();
	}

	/**
	 * Affects the login & forgotten password buttons.
	 * 
	 * @param enabled
	 *            whether the buttons are enabled
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// The text fields stay editable whatever the argument; only the buttons change.
		confirm.setEnabled(enabled);
		forgottenPassword.setEnabled(enabled);
	}

	public void addLoginListener(ActionListener l) {
		// Registered listeners fire on a mouse click and also on Enter or Tab in the password
		// field, through doClick.
		confirm.addActionListener(l);
	}

	public void removeLoginListener(ActionListener l) {
		confirm.removeActionListener(l);
	}

	public void addForgottenPasswordListener(ActionListener l) {
		forgottenPassword.addActionListener(l);
	}

	public void removeForgottenPasswordListener(ActionListener l) {
		forgottenPassword.removeActionListener(l);
	}

	public String getUsername() {
		return usernameField.getText();
	}

	public char[] getPassword() {
		// JPasswordField.getPassword gives a new array on each call; the field keeps its contents
		// until clearDetails runs.
		return passwordField.getPassword();
	}

	/**
	 * Left empty: the login form ignores any patient passed in.
	 */
	@Override
	public void setPatient(Patient patient) {

	}

	public void setServerAddress(String address) {
		// The only way to change the read-only server field after construction.
		serverSelector.setText(address);
	}

}
