package org.galvilio.clients.home.displaypanels;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.galvilio.clients.home.HomeGuiController;

/**
 * Holds the content of a pop-up window, so that the window's content is a display panel like the
 * screens' own. It is no screen: its screen type is null.
 */
public class JPanelPanel extends DisplayPanel {

    private static final long serialVersionUID = 1L;

    public JPanelPanel(HomeGuiController controller, JPanel panel) {
        super(controller);
        setLayout(new BorderLayout());
        // The wrapped panel fills the whole window.
        add(panel, BorderLayout.CENTER);
    }

    @Override
    public ScreenType getScreenType() {
        return null;
    }

    @Override
    public void showPanel() {
    }

    @Override
    public void hidePanel() {
    }

    /**
     * The coloured buttons are built but never placed on this panel, so these presses have nothing
     * to do.
     */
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
