/*
 * Shows a message with one yellow retry button, which releases any waiter in isConfirm with true,
 * closes the message and then asks the manager to retry the connection.
 */
package org.galvilio.clients.home.displaypanels;

import org.galvilio.clients.Messages;
import org.galvilio.clients.home.HomeGuiController;

/**
 * Tells that the server could not be reached; the yellow button tries again.
 */
public class RetryConnectionMessagePanel extends MessagePanel {

    private static final long serialVersionUID = 1L;

    public RetryConnectionMessagePanel(HomeGuiController controller, String message, int id, String title) {
        super(controller, message, new ButtonColour[] { ButtonColour.YELLOW },
                new String[] { Messages.getString("retry") }, id, title);
    }

    @Override
    protected void onYellowButtonPress() {
        // The retry starts only after the message has been answered and closed.
        super.onYellowButtonPress();
        close();
        manager.retryConnection();
    }
}
