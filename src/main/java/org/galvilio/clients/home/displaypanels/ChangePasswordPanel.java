/*
 * Presents a password-change form above OK (yellow) and Cancel (blue) buttons, each button stacked
 * over its label. On OK, the new and old passwords are hashed with Utils.hash, and the old hash is
 * compared with the password in the client session's UsernamePassword. On a match, the new hash is
 * saved to RememberDetails, set on the client and sent through the session with the username and
 * the old hash. On a mismatch, an incorrect-password message is shown. The form is then cleared
 * and the screen closed, while Cancel only closes the screen.
 */
package org.galvilio.clients.home.displaypanels;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.PasswordChangeOptionPane;
import org.galvilio.clients.RememberDetails;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.security.UsernamePassword;
import org.galvilio.shared.Utils;

public class ChangePasswordPanel extends DisplayPanel
{
    /** The logger for messages. */
    private static final Logger logger =
        Logger.getLogger(ChangePasswordPanel.class);

    /** Serialisation UID. */
    private static final long serialVersionUID = 1L;

    /**
     * The form whose old and new password fields the yellow handler reads and then clears.
     */
    private PasswordChangeOptionPane panel = null;

    /**
     * Places the form across two grid columns in row 0, the OK column at grid position (0,1) and
     * the Cancel column at (1,1).
     */
    public ChangePasswordPanel(HomeGuiController controller)
    {
        super(controller);
        initResources("ChangePasswordPanelResources");
        setTitle(resources.getString("title"));

        setLayout(new GridBagLayout());
        // Gives a 10-pixel margin on every side, and setOpaque(false) lets the parent's background
        // show through.
        setBorder(new EmptyBorder(10, 10, 10, 10));
        setOpaque(false);

        panel = new PasswordChangeOptionPane();

        // BoxLayout on the Y axis stacks the button above its label, and CENTER_ALIGNMENT on both
        // centres them on one another.
        JPanel cancelPanel = new JPanel();
        cancelPanel.setOpaque(false);
        cancelPanel.setLayout(new BoxLayout(cancelPanel, BoxLayout.Y_AXIS));
        JLabel cancelLabel = new JLabel(resources.getString("cancel"));
        blueBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
        cancelLabel.setLabelFor(blueBtn);
        cancelLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        cancelLabel.setFont(HomeGuiController.GUI_FONT);
        cancelPanel.add(blueBtn);
        cancelPanel.add(cancelLabel);

        JPanel okPanel = new JPanel();
        okPanel.setOpaque(false);
        okPanel.setLayout(new BoxLayout(okPanel, BoxLayout.Y_AXIS));
        JLabel okLabel = new JLabel(resources.getString("ok"));
        yellowBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
        okLabel.setLabelFor(greenBtn);
        okLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        okLabel.setFont(HomeGuiController.GUI_FONT);
        okPanel.add(yellowBtn);
        okPanel.add(okLabel);

        add(panel);
        // A gridwidth of 2 spans both button columns, and BOTH fill with weights of 1.0 gives the
        // form all spare space, leaving the button panels at their preferred size.
        add(panel,
            Utils.getGridBagConstraints(panel, 0, 0, 2, 1, GridBagConstraints.CENTER, new Insets(5, 5, 5, 5), GridBagConstraints.BOTH, 1.0, 1.0));
        add(okPanel,
            Utils.getGridBagConstraints(okPanel, 0, 1, 1, 1, GridBagConstraints.CENTER, new Insets(5, 5, 5, 5)));
        add(cancelPanel,
            Utils.getGridBagConstraints(cancelPanel, 1, 1, 1, 1, GridBagConstraints.CENTER, new Insets(5, 5, 5, 5)));
    }

    /**
     * Passed to manager.closeScreen when this screen is closed.
     */
    @Override
    public ScreenType getScreenType()
    {
        return ScreenType.SCREEN_CHANGE_PASSWORD;
    }

    @Override
    public void hidePanel()
    {
    }

    /**
     * Acts as Cancel: it closes the screen without reading the form.
     */
    @Override
    protected void onBlueButtonPress()
    {
        logger.debug("Close change password screen");
        manager.closeScreen(ScreenType.SCREEN_CHANGE_PASSWORD);
    }

    /**
     * Green and red presses do nothing on this screen.
     */
    @Override
    protected void onGreenButtonPress()
    {
    }

    @Override
    protected void onRedButtonPress()
    {
    }

    @Override
    protected void onYellowButtonPress()
    {
        logger.debug("Change password");

        // Passwords stay as char arrays and are hashed before any comparison.
        char[] newPassword = panel.getNewPassword();
        char[] hashedNewPassword = null;
        try
        {
            // If hashing throws, the exception is only logged and the hash stays null, which
            // selects the else branch below.
            hashedNewPassword = Utils.hash(newPassword);
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        if (hashedNewPassword != null)
        {
            char[] oldPassword = panel.getOldPassword();
            char[] hashedOldPassword = null;
            try
            {
                hashedOldPassword = Utils.hash(oldPassword);
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            if (hashedOldPassword != null)
            {
                UsernamePassword usernamePassword =
                    manager.getClient().getSession().getUsernamePassword();
                // The stored password is compared as a String against the old hash, so the session
                // is expected to hold it in hashed form; a missing UsernamePassword or stored
                // password falls through to the incorrect-password message.
                if (usernamePassword != null
                        && usernamePassword.getPassword() != null
                        && new String(hashedOldPassword).equals(usernamePassword.getPassword()))
                {
                    // RememberDetails receives the new hash plus the plain password's length, not
                    // its text. Both local updates happen before the request is sent and do not
                    // depend on any reply.
                    RememberDetails.getInstanceOf().savePasswordOnly(hashedNewPassword, newPassword.length);
                    manager.getClient().setPasswordHash(hashedNewPassword);

                    // Both hashes are sent as Strings, together with the session's username.
                    manager.getClient().getSession().sendDataNewPassword(
                        usernamePassword.getUsername(),
                        new String(hashedNewPassword),
                        new String(hashedOldPassword));
                }
                else
                {
                    manager.showMessageScreen(resources.getString("incorrect_password"), "incorrect-password-title");
                }
            }
        }
        else
        {
            manager.showMessageScreen(resources.getString("passwords_not_matching"), "passwords-not-matching-title");
        }
        // Runs on every path through this method, so typed passwords do not remain in the form.
        panel.clear();

        manager.closeScreen(ScreenType.SCREEN_CHANGE_PASSWORD);
    }

    @Override
    public void showPanel()
    {
    }
}
