package org.galvilio.clients.home.displaypanels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.log4j.Logger;
import org.galvilio.clients.MessageType;
import org.galvilio.clients.Messages;
import org.galvilio.clients.home.HomeGuiController;

/**
 * The login screen of a multi-user unit: the clients' login form. A login is checked on its own
 * thread, since authentication waits for the server.
 */
public class LoginPanel extends DisplayPanel {

    private static final Logger logger = Logger.getLogger(LoginPanel.class);

    private static final long serialVersionUID = 1L;

    /** The login form. */
    private org.galvilio.clients.LoginPanel form;

    public LoginPanel(HomeGuiController controller) {
        super(controller);
        // Fully qualified because this screen and the form share the simple name LoginPanel.
        form = new org.galvilio.clients.LoginPanel();
        setTitle(Messages.getString("login-title"));
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(520, 480));
        add(form, BorderLayout.CENTER);

        form.addLoginListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                login();
            }
        });
        form.addForgottenPasswordListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                logger.info("Password reminder requested for " + form.getUsername());
                // The reminder is requested with whatever username is typed, even an empty one.
                manager.getClient().requestPasswordReminder(form.getUsername());
                manager.showMessageScreen(MessageType.INFO, Messages.getString("password_reminder_sent"), false,
                        "password-reminder-title");
            }
        });
        // the buttons work only once the unit is connected
        form.setEnabled(controller.getClient().isSessionOpen());
    }

    /**
     * Logs in with the typed details; on success the login screen gives way to the main screen,
     * otherwise the form is cleared and the invalid login message shown.
     */
    private void login() {
        final String username = form.getUsername();
        // The typed details are read here, on the event thread, before the check moves to its own
        // thread.
        final char[] password = form.getPassword();
        // The form stays disabled until the check fails, so a second login cannot start while one
        // is running.
        form.setEnabled(false);
        new Thread("Login") {
            public void run() {
                if (manager.authenticate(username, password)) {
                    // The login screen closes before the main screen is shown.
                    manager.closeScreen(ScreenType.SCREEN_LOGIN);
                    manager.loggedIn();
                } else {
                    form.clearDetails();
                    form.setEnabled(true);
                    manager.showMessageScreen(MessageType.INFO, Messages.getString("invalid_login"), false,
                            "incorrect-login-title");
                }
            }
        }.start();
    }

    public void setServerAddress(String address) {
        form.setServerAddress(address);
    }

    @Override
    public ScreenType getScreenType() {
        return ScreenType.SCREEN_LOGIN;
    }

    @Override
    public void showPanel() {
    }

    @Override
    public void hidePanel() {
    }

    @Override
    protected void onBlueButtonPress() {
    }

    @Override
    protected void onGreenButtonPress() {
    }

    @Override
    protected void onRedButtonPress() {
    }

    @Override
    protected void onYellowButtonPress() {
    }
}
