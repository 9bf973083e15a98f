/*
 * Shows a message panel with a single yellow OK button, whose press runs the parent's yellow
 * handling and then closes the panel.
 */
package org.galvilio.clients.home.displaypanels;

import org.galvilio.clients.Messages;
import org.galvilio.clients.home.HomeGuiController;

/**
 * A message the user reads and closes with the yellow OK button.
 */
public class InformationMessagePanel extends MessagePanel {

    private static final long serialVersionUID = 1L;

    public InformationMessagePanel(HomeGuiController controller, String message, String title) {
        // The shorter constructor passes -1 as the id.
        this(controller, message, -1, title);
    }

    public InformationMessagePanel(HomeGuiController controller, String message, int id, String title) {
        super(controller, message, new ButtonColour[] { ButtonColour.YELLOW },
                new String[] { Messages.getString("ok") }, id, title);
    }

    @Override
    protected void onYellowButtonPress() {
        // The parent's handling runs first, while the panel is still open, and only then does
        // close run.
        super.onYellowButtonPress();
        close();
    }
}
