/*
 * Turns call events into GUI actions for the home unit, using the calling flag kept by the
 * CallHandler base. A notified call is offered to the user with a confirm message unless a call is
 * already active. A received call switches to the video call screen. A stopped call is passed to
 * the controller before the flag is cleared, and a declined call only shows its reason.
 */
package org.galvilio.clients.home;

import org.apache.log4j.Logger;
import org.galvilio.clients.CallHandler;
import org.galvilio.clients.MessageType;
import org.galvilio.clients.home.displaypanels.ScreenType;
import org.galvilio.shared.Call;
import org.galvilio.shared.Caller;

public class HomeCallHandler extends CallHandler {

	private static final Logger logger = Logger
			.getLogger(HomeCallHandler.class);

	private HomeGuiController guiController = null;

	public HomeCallHandler(HomeGuiController guiController) {
		this.guiController = guiController;
	}

	@Override
	public void callDeclined(Call call, String reason) {
		guiController.showMessageScreen(MessageType.INFO, "Call declined: "
				+ reason, false, "call-declined-title");
	}

	@Override
	public boolean callNotified(Call call) {
		if (isCalling()) {
			// A unit already in a call refuses a new one without asking the user.
			return false;
		}

		Caller caller = call.getCaller();
		// Stays false when the caller is null, so no prompt is shown and the call is refused.
		boolean accepted = false;

		if (caller != null) {
			accepted = guiController.showMessageScreen(MessageType.CONFIRM,
					"Call received from " + caller.getName()
							+ ". Do you want to take the call?", true,
					"call-received-title");
		} else {
			logger.debug("caller was null");
		}

		return accepted;
	}

	@Override
	public void callReceived(Call call) {
		if (isCalling()) {
			guiController.setScreen(ScreenType.SCREEN_VIDEO_CALL);
		}
	}

	@Override
	public void callStop(Call call) {
		// Acts only while calling, so a repeated stop event does not run the GUI cleanup twice.
		if (isCalling()) {
			guiController.callStop(call);
			setCalling(false);
		}
	}

}
