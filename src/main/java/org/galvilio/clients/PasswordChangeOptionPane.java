/*
 * Form with three masked fields for the old password, the new one and its confirmation, labelled
 * from its own resource bundle. Callers read the old password with getOldPassword and the new one
 * with getNewPassword. getNewPassword empties the new and confirmation fields on every call, so a
 * second call compares two empty arrays and returns an empty array. clear empties all three
 * fields.
 */
package org.galvilio.clients;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.galvilio.shared.Utils;

public class PasswordChangeOptionPane extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final String BUNDLE = "org.galvilio.clients.resources.PasswordChangeOptionPaneResources";

	private JLabel oldPasswordLabel = null;

	private JLabel newPasswordLabel = null;

	private JLabel confirmLabel = null;

	/**
	 * The width of 10 columns only sets the preferred size; longer passwords are still accepted.
	 */
	private JPasswordField oldPasswordField = new JPasswordField(10);

	private JPasswordField newPasswordField = new JPasswordField(10);

	private JPasswordField confirmField = new JPasswordField(10);

	public PasswordChangeOptionPane() {
		super(new GridBagLayout());
		setOpaque(false);

		// Loaded on each construction; getBundle throws MissingResourceException if the bundle is
		// absent, which aborts the constructor.
		ResourceBundle rb = ResourceBundle.getBundle(BUNDLE);

		oldPasswordLabel = new JLabel(rb.getString("old_password"));
		oldPasswordField.setEchoChar('*');

		newPasswordLabel = new JLabel(rb.getString("new_password"));
		newPasswordField.setEchoChar('*');

		confirmLabel = new JLabel(rb.getString("confirm_new_password"));
		confirmField.setEchoChar('*');

		add(oldPasswordLabel, Utils.getGridBagConstraints(oldPasswordLabel, 0,
				0, GridBagConstraints.EAST));
		add(oldPasswordField, Utils.getGridBagConstraints(oldPasswordField, 1,
				0, GridBagConstraints.WEST));
		add(newPasswordLabel, Utils.getGridBagConstraints(newPasswordLabel, 0,
				1, GridBagConstraints.EAST));
		add(newPasswordField, Utils.getGridBagConstraints(newPasswordField, 1,
				1, GridBagConstraints.WEST));
		add(confirmLabel, Utils.getGridBagConstraints(confirmLabel, 0, 2,
				GridBagConstraints.EAST));
		add(confirmField, Utils.getGridBagConstraints(confirmField, 1, 2,
				GridBagConstraints.WEST));
	}

	/**
	 * Unlike getNewPassword, this leaves the field as it is; only clear empties it.
	 */
	public char[] getOldPassword() {
		return oldPasswordField.getPassword();
	}

	/**
	 * Get the new password - note that the password text fields are cleared
	 * whether or not the passwords match, and the value is only returned if the
	 * two values match. Otherwise null is returned.
	 * 
	 * @return the password entered twice, or null
	 */
	public char[] getNewPassword() {
		// Both values are read before the fields are cleared; each read gives a separate array, so
		// clearing the fields does not change them.
		char[] first = newPasswordField.getPassword();
		char[] second = confirmField.getPassword();
		newPasswordField.setText(null);
		confirmField.setText(null);

		// Arrays.equals checks length and each character: "abc" and "abc" match, "abc" and "abcd"
		// do not. Two empty fields also match and give an empty array.
		if (Arrays.equals(first, second)) {
			return first;
		} else {
			return null;
		}
	}

	public void clear() {
		// Also empties the old password, which getNewPassword leaves in place.
		oldPasswordField.setText(null);
		newPasswordField.setText(null);
		confirmField.setText(null);
	}

}
