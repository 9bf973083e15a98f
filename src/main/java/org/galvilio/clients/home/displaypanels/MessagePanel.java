package org.galvilio.clients.home.displaypanels;

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.concurrent.CountDownLatch;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.Messages;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.clients.home.HomeSettings;
import org.galvilio.shared.Utils;

/**
 * A pop-up message with a row of coloured buttons. The yellow button answers it; isConfirm waits
 * for the answer and returns confirm, which stays true unless a subclass clears it.
 */
public class MessagePanel extends DisplayPanel {

    private static final Logger logger = Logger.getLogger(MessagePanel.class);

    private static final long serialVersionUID = 1L;

    /** The answer isConfirm returns. */
    protected boolean confirm = true;

    /** The message's id, by which the frames GUI closes it. */
    protected int id;

    /** Shows the message text. */
    protected JLabel messageLabel;

    /** Counted down once the message has been answered. */
    private final CountDownLatch answered = new CountDownLatch(1);

    /** Keeps the event thread working while it waits in isConfirm. */
    private SecondaryLoop loop = null;

    /**
     * @param message the text, HTML or plain (a plain text may hold paragraph tags)
     * @param colours the buttons shown, in order
     * @param labels the label of each button
     * @param titleKey key of the title in the client's messages, or null
     */
    public MessagePanel(HomeGuiController controller, String message, ButtonColour[] colours, String[] labels, int id,
            String titleKey) {
        super(controller);
        this.id = id;
        if (titleKey != null)
            setTitle(Messages.getString(titleKey));

        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(15, 15, 10, 15));

        // Plain text is wrapped in HTML with a fixed body width so the label breaks it into lines
        // instead of growing wide. The test is case-sensitive, so text opening with "<HTML>" is
        // wrapped a second time.
        if (!message.startsWith("<html>"))
            message = "<html><body width=\"360\"><p>" + message + "</p></body></html>";
        messageLabel = new JLabel(message);
        messageLabel.setFont(HomeGuiController.GUI_FONT);
        add(messageLabel, Utils.getGridBagConstraints(messageLabel, 0, 0, 1, 1, GridBagConstraints.CENTER,
                new Insets(0, 0, 15, 0)));

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        buttonPanel.setOpaque(false);
        // There must be at least as many labels as colours. Extra labels are ignored, and with no
        // colours no button is made.
        for (int i = 0; i < colours.length; i++) {
            buttonPanel.add(buttonBox(colours[i], labels[i]));
        }
        add(buttonPanel, Utils.getGridBagConstraints(buttonPanel, 0, 1, GridBagConstraints.CENTER));
    }

    /**
     * Waits until the message is answered. On the event thread, events go on being dispatched
     * meanwhile.
     * 
     * @return the answer
     */
    public boolean isConfirm() {
        if (EventQueue.isDispatchThread()) {
            // The loop is stored before the count is checked so the yellow button can exit it. The
            // check and the button press both run on the event thread, so the answer cannot arrive
            // between the check and enter().
            loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            if (answered.getCount() > 0)
                loop.enter();
        } else {
            try {
                // Off the event thread the caller simply blocks. If it is interrupted, it stops
                // waiting and returns confirm as it stands, which is true unless a subclass has
                // cleared it.
                answered.await();
            } catch (InterruptedException e) {
                logger.error("Ignoring InterruptedException", e);
            }
        }
        return confirm;
    }

    /**
     * Closes the message: its frame with internal frames, otherwise by going back to the screen
     * before it.
     */
    protected void close() {
        if (HomeSettings.INTERNAL_FRAMES)
            manager.closeMessageScreen(id);
        else
            manager.restorePreviousScreen();
    }

    @Override
    public ScreenType getScreenType() {
        return ScreenType.SCREEN_MESSAGE_PANEL;
    }

    @Override
    public void showPanel() {
    }

    @Override
    public void hidePanel() {
    }

    /**
     * Answers the message, releasing isConfirm.
     */
    @Override
    protected void onYellowButtonPress() {
        // After the first press further presses change nothing. A later isConfirm returns at once,
        // because the count is already zero and the loop is not entered.
        answered.countDown();
        // The loop is only set once isConfirm has run on the event thread. A press before that, or
        // an answer waited for off that thread, only needs the latch.
        if (loop != null)
            loop.exit();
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
}
