/*
 * Shows a Yes/No message in which yellow means Yes and blue means No. Both answers go through
 * MessagePanel's yellow handler and then close the message, either as an internal frame by id or
 * by restoring the previous screen, as HomeSettings.INTERNAL_FRAMES chooses.
 */
package org.galvilio.clients.home.displaypanels;

import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.clients.home.HomeSettings;

/**
 * This implements a {@link MessagePanel} and notifies the initiator whether
 * the confirm button was pressed.
 */
public class ConfirmationMessagePanel extends MessagePanel
{
    /** Serialisation UID. */
    private static final long serialVersionUID = 1L;

    public ConfirmationMessagePanel(HomeGuiController controller,
                                    String            message,
                                    String            title)
    {
        this(controller, message, -1, title);
    }

    public ConfirmationMessagePanel(HomeGuiController controller,
                                    String message,
                                    int    timeout,
                                    String title)
    {
        // Buttons and labels pair by index, so YELLOW goes with Yes and BLUE with No.
        super(controller,
              message,
              new ButtonColour[]{ButtonColour.YELLOW, ButtonColour.BLUE},
              new String[]{"Yes", "No"},
              timeout,
              title);
    }

    @Override
    protected void onBlueButtonPress()
    {
        // confirm is set false before the parent's yellow handler runs, so No goes through the
        // same reporting path with a false result.
        confirm = false;
        super.onYellowButtonPress();

        if (HomeSettings.INTERNAL_FRAMES)
        {
            manager.closeMessageScreen(id);
        }
        else
        {
            manager.restorePreviousScreen();
        }
    }

    @Override
    protected void onYellowButtonPress()
    {
        super.onYellowButtonPress();

        if (HomeSettings.INTERNAL_FRAMES)
        {
            manager.closeMessageScreen(id);
        }
        else
        {
            manager.restorePreviousScreen();
        }
    }
}
