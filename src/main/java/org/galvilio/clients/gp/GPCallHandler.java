/*
 * Reacts to call events for the GP client by checking the inherited calling flag and passing each
 * event to the GP GUI controller, which shows dialogs or hides progress panels. The flag gates
 * every handler: an incoming call is offered to the user only when no call is in progress, while
 * decline, start and stop act only while one is. Stopping a call also sends a stop message through
 * the session, and a change of availability is stored and then sent to the server.
 */
package org.galvilio.clients.gp;

import org.apache.log4j.Logger;
import org.galvilio.clients.CallHandler;
import org.galvilio.shared.Call;
import org.galvilio.shared.CallType;
import org.galvilio.shared.Caller;

public class GPCallHandler extends CallHandler {

    private static final Logger logger = Logger.getLogger(GPCallHandler.class);

    private GPGuiController guiController = null;

    public GPCallHandler(GPGuiController guiController) {
        this.guiController = guiController;
    }

    @Override
    public void callDeclined(Call call, String reason) {
        logger.info("isCalling: " + isCalling());
        if (isCalling()) {
            setCalling(false, CallType.NOT_CALLING);
            Caller callee = call.getCallee();
            if (callee != null) {
                guiController.callDeclined("Call to " + callee.getName() + " was declined: " + reason);
            } else {
                guiController.callDeclined("Call was declined: " + reason);
            }
            logger.info("isCalling value is: " + !isCalling());
        }
    }

    @Override
    public boolean callNotified(Call call) {
        if (!isCalling()) {
            // The user's answer in the GUI dialog becomes the return value, so a handler that is
            // already calling refuses with false and never asks.
            return guiController.callReceived(call);
        } else {
            return false;
        }
    }

    @Override
    public void callReceived(Call call) {
        if (isCalling()) {
            guiController.callStart(call);
        }
    }

    @Override
    public void callStop(Call call) {
        callStop(call, true);
    }

    public void callStop(Call call, boolean local) {
        if (isCalling()) {
            guiController.callStop(call, local);
            guiController.getClient().getSession().sendCallStop(call);
            setCalling(false, CallType.NOT_CALLING);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAcceptingCalls(boolean accept) {
        super.setAcceptingCalls(accept);
        ((GPSession) (guiController.getClient().getSession())).sendCallSetAvailability(accept);
    }
}
