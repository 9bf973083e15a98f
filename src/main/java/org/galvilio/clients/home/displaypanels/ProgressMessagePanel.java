/*
 * Shows a message as a progress panel that takes the place of the label MessagePanel built. With a
 * cancel listener there is one blue button that calls the listener and answers false. Without a
 * listener there is no button, so only the code that showed the message can close it.
 */
package org.galvilio.clients.home.displaypanels;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.galvilio.clients.Messages;
import org.galvilio.clients.ProgressPanel;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.shared.Utils;

/**
 * A message with a progress bar. With a cancel listener it has a blue Cancel button, which calls
 * the listener and closes the message; otherwise whoever showed it closes it.
 */
public class ProgressMessagePanel extends MessagePanel {

    private static final long serialVersionUID = 1L;

    private ActionListener cancelListener;

    public ProgressMessagePanel(HomeGuiController controller, String message, ActionListener cancelListener,
            String title) {
        this(controller, message, cancelListener, -1, title);
    }

    public ProgressMessagePanel(HomeGuiController controller, String message, ActionListener cancelListener, int id,
            String title) {
        // With a null listener an empty colour array is passed, so MessagePanel's loop adds no
        // buttons and the single cancel label goes unused.
        super(controller, message,
                cancelListener == null ? new ButtonColour[0] : new ButtonColour[] { ButtonColour.BLUE },
                new String[] { Messages.getString("cancel") }, id, title);
        this.cancelListener = cancelListener;
        // The label is taken out and its text, already wrapped in HTML by the parent constructor,
        // goes to a ProgressPanel placed in the same cell 0,0.
        remove(messageLabel);
        ProgressPanel progress = new ProgressPanel(messageLabel.getText(), HomeGuiController.GUI_FONT);
        add(progress, Utils.getGridBagConstraints(progress, 0, 0, GridBagConstraints.CENTER));
    }

    @Override
    protected void onBlueButtonPress() {
        // The blue button exists only when a listener was given, so the listener is non-null here.
        // Setting confirm to false before releasing the waiter makes isConfirm return false, and
        // the message closes last.
        cancelListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel"));
        confirm = false;
        super.onYellowButtonPress();
        close();
    }
}
