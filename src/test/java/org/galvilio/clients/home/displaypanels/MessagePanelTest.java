/*
 * Drives two message panels against a HomeGuiController whose GUI is a dynamic proxy that only
 * logs each call by name and arguments. It then checks how isConfirm returns and which close call
 * reaches the GUI. setUp builds a fresh controller and proxy before each test, so calls from one
 * test never reach the next test's controller.
 */
package org.galvilio.clients.home.displaypanels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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

	/**
	 * Synchronized because the proxy may log from the Swing event thread while the test thread
	 * reads the list.
	 */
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
					// GUI methods returning boolean answer false and the others answer null, so
					// the controller drives a GUI that does nothing.
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				}));
	}

	@Test
	public void onTheEventThreadTheWaitGoesOnDispatchingEvents() throws Exception {
		final PatientMessagePanel panel = new PatientMessagePanel(controller, "<html>Please ring the surgery.</html>", 3,
				"message-title");
		final boolean[] answered = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			// The click is queued before isConfirm blocks this event thread, so it runs only if
			// the wait keeps dispatching events; otherwise invokeAndWait never returns.
			SwingUtilities.invokeLater(panel.yellowBtn::doClick);
			answered[0] = panel.isConfirm();
		});
		assertTrue(answered[0]);
		// The 3 given to the panel comes back as the argument of the single close call.
		assertEquals(Arrays.asList("closeMessageScreen[3]"), calls);
	}

	@Test
	public void aTimedMessageAnswersAndClosesItself() throws Exception {
		TimedInformationMessagePanel panel = new TimedInformationMessagePanel(controller, "Saved.", 1, 4, null);
		FutureTask<Boolean> answer = new FutureTask<Boolean>(panel::isConfirm);
		// Here isConfirm runs off the event thread, and get gives up after five seconds rather
		// than hanging the test.
		new Thread(answer).start();
		assertTrue(answer.get(5, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(() -> {}); // the press that answered it has finished
		assertEquals(Arrays.asList("closeMessageScreen[4]"), calls);
	}
}
