/*
 * Shows a message with a single yellow acknowledge button. Pressing it releases any caller waiting
 * in isConfirm, which gets true, and then closes the message. The three-argument constructor
 * passes -1 as the id.
 */
package org.galvilio.clients.home.displaypanels;

import org.galvilio.clients.Messages;
import org.galvilio.clients.home.HomeGuiController;

/**
 * A message from the practitioner; the yellow button acknowledges it.
 */
public class PatientMessagePanel extends MessagePanel {

    private static final long serialVersionUID = 1L;

    public PatientMessagePanel(HomeGuiController controller, String html, String title) {
        this(controller, html, -1, title);
    }

    public PatientMessagePanel(HomeGuiController controller, String html, int id, String title) {
        super(controller, html, new ButtonColour[] { ButtonColour.YELLOW },
                new String[] { Messages.getString("acknowledge") }, id, title);
    }

    @Override
    protected void onYellowButtonPress() {
        // The waiter is released with the untouched answer before the message is closed.
        super.onYellowButtonPress();
        close();
    }
}
