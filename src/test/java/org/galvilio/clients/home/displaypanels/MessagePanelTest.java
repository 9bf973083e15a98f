package org.galvilio.clients.home.displaypanels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.galvilio.clients.Messages;
import org.galvilio.clients.home.HomeGui;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.clients.home.HomeSettings;
import org.junit.Before;
import org.junit.Test;

/**
 * The pop-up messages the controller waits on: who answers them, what the answer is and how they
 * close. The GUI behind the controller only records the calls it gets.
 */
public class MessagePanelTest {

	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private HomeGuiController controller;

	@Before
	public void setUp() {
		Messages.setupMessages("org.galvilio.clients.home.resources.HomeResources");
		HomeSettings.INTERNAL_FRAMES = true;
		controller = new HomeGuiController();
		controller.setGUI((HomeGui) Proxy.newProxyInstance(HomeGui.class.getClassLoader(), new Class<?>[] { HomeGui.class },
				(proxy, method, args) -> {
					calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				}));
	}

	/**
	 * Waits for the answer on another thread, as the controller's callers do, and presses the
	 * button once the wait has begun.
	 */
	private boolean answer(MessagePanel panel, JButton button) throws Exception {
		FutureTask<Boolean> answer = new FutureTask<Boolean>(panel::isConfirm);
		new Thread(answer).start();
		Thread.sleep(200);
		assertFalse(answer.isDone());
		SwingUtilities.invokeAndWait(button::doClick);
		return answer.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void aConfirmationIsAnsweredByItsButtonsAndThenClosedById() throws Exception {
		ConfirmationMessagePanel yes = new ConfirmationMessagePanel(controller, "Take the call?", 7, "call-received-title");
		assertEquals("Incoming call", yes.getTitle());
		assertTrue(answer(yes, yes.yellowBtn));
		ConfirmationMessagePanel no = new ConfirmationMessagePanel(controller, "Take the call?", 8, "call-received-title");
		assertFalse(answer(no, no.blueBtn));
		assertEquals(Arrays.asList("closeMessageScreen[7]", "closeMessageScreen[8]"), calls);
	}

	@Test
	public void onTheEventThreadTheWaitGoesOnDispatchingEvents() throws Exception {
		final PatientMessagePanel panel = new PatientMessagePanel(controller, "<html>Please ring the surgery.</html>", 3,
				"message-title");
		final boolean[] answered = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			SwingUtilities.invokeLater(panel.yellowBtn::doClick);
			answered[0] = panel.isConfirm();
		});
		assertTrue(answered[0]);
		assertEquals(Arrays.asList("closeMessageScreen[3]"), calls);
	}

	@Test
	public void aTimedMessageAnswersAndClosesItself() throws Exception {
		TimedInformationMessagePanel panel = new TimedInformationMessagePanel(controller, "Saved.", 1, 4, null);
		FutureTask<Boolean> answer = new FutureTask<Boolean>(panel::isConfirm);
		new Thread(answer).start();
		assertTrue(answer.get(5, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(() -> {}); // the press that answered it has finished
		assertEquals(Arrays.asList("closeMessageScreen[4]"), calls);
	}

	@Test
	public void cancellingAProgressMessageCallsItsListenerAndAnswersNo() throws Exception {
		final List<String> cancelled = new ArrayList<String>();
		ProgressMessagePanel panel = new ProgressMessagePanel(controller, "Calling", e -> cancelled.add(e.getActionCommand()),
				5, "calling-title");
		assertFalse(answer(panel, panel.blueBtn));
		assertEquals(Arrays.asList("cancel"), cancelled);
		assertEquals(Arrays.asList("closeMessageScreen[5]"), calls);
	}

	@Test
	public void withoutFramesAnAnsweredMessageGoesBackToTheScreenBefore() throws Exception {
		HomeSettings.INTERNAL_FRAMES = false;
		InformationMessagePanel panel = new InformationMessagePanel(controller, "Call declined", null);
		assertTrue(answer(panel, panel.yellowBtn));
		assertEquals(Arrays.asList("restorePreviousScreen"), calls);
	}
}
