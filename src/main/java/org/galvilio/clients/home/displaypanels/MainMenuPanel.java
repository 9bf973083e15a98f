/*
 * Builds the home unit's main menu: a logo above a centred row of four labelled coloured buttons.
 * Every press goes straight to the HomeGuiController. Yellow and green switch to the messages and
 * readings screens, red starts a call, and blue calls exit. The labels come from the
 * MainMenuPanelResources bundle.
 */
package org.galvilio.clients.home.displaypanels;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.clients.home.HomeSettings;

/**
 * The main menu of the full-screen unit: yellow for the messages, red to call the practitioner,
 * green for the charts and blue to leave (labelled log out on a multi-user unit).
 */
public class MainMenuPanel extends DisplayPanel {

    private static final Logger logger = Logger.getLogger(MainMenuPanel.class);

    private static final long serialVersionUID = 1L;

    public MainMenuPanel(HomeGuiController controller) {
        super(controller);
        // This must run before setTitle and the button labels, since all of them read from the
        // bundle loaded here.
        initResources("MainMenuPanelResources");
        setTitle(resources.getString("title"));
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(30, 30, 30, 30));

        JLabel logoLabel = new JLabel(new ImageIcon(HomeGuiController.IMAGESDIR + "axon-t4-net-logo.jpg"));
        logoLabel.setHorizontalAlignment(SwingConstants.LEFT);
        add(logoLabel, BorderLayout.NORTH);

        // The blue button keeps the blank image that the base class gives every button; only these
        // three get their own pictures.
        yellowBtn.setIcon(new ImageIcon(HomeGuiController.IMAGESDIR + "messages-small.jpg"));
        redBtn.setIcon(new ImageIcon(HomeGuiController.IMAGESDIR + "doctor-small.jpg"));
        greenBtn.setIcon(new ImageIcon(HomeGuiController.IMAGESDIR + "readings-small.jpg"));

        // One row of four equal cells with 30 pixel gaps, filled left to right in the order of the
        // add calls below.
        JPanel buttons = new JPanel(new GridLayout(1, 4, 30, 0));
        buttons.setOpaque(false);
        buttons.add(buttonBox(ButtonColour.YELLOW, resources.getString("messages")));
        buttons.add(buttonBox(ButtonColour.RED, resources.getString("make_call")));
        buttons.add(buttonBox(ButtonColour.GREEN, resources.getString("view_readings")));
        // Only the label depends on MULTIUSER; the blue handler makes the same exit(0) call either
        // way.
        buttons.add(buttonBox(ButtonColour.BLUE,
                resources.getString(HomeSettings.MULTIUSER ? "log_out" : "exit")));
        // A GridBagLayout holding one child with default constraints centres the row at its
        // preferred size, rather than stretching it over the whole centre region.
        JPanel centre = new JPanel(new GridBagLayout());
        centre.setOpaque(false);
        centre.add(buttons);
        add(centre, BorderLayout.CENTER);
    }

    @Override
    public ScreenType getScreenType() {
        return ScreenType.SCREEN_MENU;
    }

    @Override
    public void showPanel() {
    }

    @Override
    public void hidePanel() {
    }

    @Override
    protected void onBlueButtonPress() {
        logger.debug("Calling exit");
        manager.exit(0);
    }

    @Override
    protected void onGreenButtonPress() {
        manager.setScreen(ScreenType.SCREEN_READINGS);
    }

    /**
     * Calls the patient's practitioner; the progress message's cancel stops the call.
     */
    @Override
    protected void onRedButtonPress() {
        manager.callPractitioner();
    }

    @Override
    protected void onYellowButtonPress() {
        manager.setScreen(ScreenType.SCREEN_MESSAGES);
    }
}
