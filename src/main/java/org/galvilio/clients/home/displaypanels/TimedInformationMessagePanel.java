/*
 * An information message whose yellow button is pressed by a one-shot Swing timer after the given
 * number of seconds. A manual press stops the timer first, so the press logic never runs twice.
 */
package org.galvilio.clients.home.displaypanels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.galvilio.clients.home.HomeGuiController;

/**
 * An information message that closes itself, as if OK were pressed, after a number of seconds.
 */
public class TimedInformationMessagePanel extends InformationMessagePanel {

    private static final long serialVersionUID = 1L;

    private Timer timer;

    public TimedInformationMessagePanel(HomeGuiController controller, String message, int seconds, String title) {
        this(controller, message, seconds, -1, title);
    }

    public TimedInformationMessagePanel(HomeGuiController controller, String message, int seconds, int id,
            String title) {
        super(controller, message, id, title);
        // The Swing Timer fires on the event thread after seconds times 1000 milliseconds, so 5
        // gives 5000. A value above 2147483 seconds overflows the int delay.
        timer = new Timer(seconds * 1000, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onYellowButtonPress();
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    @Override
    protected void onYellowButtonPress() {
        // Stopping the timer here stops a later timed press after a manual one; on the timed press
        // itself the timer has already fired once and stopping it has no effect.
        timer.stop();
        super.onYellowButtonPress();
    }
}
