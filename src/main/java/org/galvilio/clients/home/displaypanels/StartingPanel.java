package org.galvilio.clients.home.displaypanels;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.galvilio.clients.ConnectingDisplayPanel;
import org.galvilio.clients.home.HomeGuiController;

/**
 * The screen shown while the unit connects to the server, or reconnects after losing it: the logo
 * over a waiting message and a progress bar. The bundle's name tells which of the two it is.
 */
public class StartingPanel extends DisplayPanel {

    private static final long serialVersionUID = 1L;

    private static final String RECONNECTING = "ReconnectingPanelResources";

    private ScreenType type;

    /**
     * @param bundle StartingPanelResources or ReconnectingPanelResources
     */
    public StartingPanel(HomeGuiController controller, String bundle) {
        super(controller);
        // Only the exact bundle name ReconnectingPanelResources gives the reconnecting screen. Any
        // other name gives the starting screen, and a null bundle throws here.
        type = bundle.equals(RECONNECTING) ? ScreenType.RECONNECTING_SCREEN : ScreenType.SCREEN_STARTING;
        initResources(bundle);
        setTitle(resources.getString("title"));

        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(20, 20, 20, 20));
        setPreferredSize(new Dimension(460, 300));

        // ImageIcon does not throw if the file is missing. The label is then simply shown without
        // an image.
        JLabel logoLabel = new JLabel(new ImageIcon(HomeGuiController.IMAGESDIR + "axon-t4-net-logo.jpg"));
        logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        add(logoLabel, BorderLayout.NORTH);
        add(new ConnectingDisplayPanel(resources), BorderLayout.CENTER);
    }

    @Override
    public ScreenType getScreenType() {
        return type;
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

    /**
     * This screen has no buttons and ignores every press. Only the controller moves the unit on
     * from it.
     */
    @Override
    protected void onYellowButtonPress() {
    }
}
