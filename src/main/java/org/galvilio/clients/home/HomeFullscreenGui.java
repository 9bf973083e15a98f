/*
 * Shows the home client's screens one at a time in a single frame, replacing the content pane with
 * a freshly built display panel for each screen or message. Both setScreen and showMessageScreen
 * hide the current panel and move it into previous before building the new one, which is what lets
 * restorePreviousScreen swap back. A pending screen held in next is applied once, after the
 * following message panel. Blocking message screens take their answer from the panel's isConfirm
 * call. Window close events go to the controller's exit, and popup windows are not supported.
 */
package org.galvilio.clients.home;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import org.apache.log4j.Logger;
import org.galvilio.clients.MessageType;
import org.galvilio.clients.Messages;
import org.galvilio.clients.UnimplementedException;
import org.galvilio.clients.home.displaypanels.ConfirmationMessagePanel;
import org.galvilio.clients.home.displaypanels.DisplayPanel;
import org.galvilio.clients.home.displaypanels.InformationMessagePanel;
import org.galvilio.clients.home.displaypanels.LoginPanel;
import org.galvilio.clients.home.displaypanels.MainMenuPanel;
import org.galvilio.clients.home.displaypanels.MedicalReadingsPanel;
import org.galvilio.clients.home.displaypanels.MessagePanel;
import org.galvilio.clients.home.displaypanels.MessagesPanel;
import org.galvilio.clients.home.displaypanels.PatientMessagePanel;
import org.galvilio.clients.home.displaypanels.ProgressMessagePanel;
import org.galvilio.clients.home.displaypanels.RetryConnectionMessagePanel;
import org.galvilio.clients.home.displaypanels.ScreenType;
import org.galvilio.clients.home.displaypanels.StartingPanel;
import org.galvilio.clients.home.displaypanels.TimedInformationMessagePanel;
import org.galvilio.readings.Reading;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.Utils;

public class HomeFullscreenGui extends JFrame implements HomeGui, WindowListener, InternalFrameListener {

	private static final Logger logger = Logger.getLogger(HomeFullscreenGui.class);
	private static final long serialVersionUID = 1L;

	private final HomeGuiController guiController;

	/**
	 * The panel now in the content pane; replaced by each setScreen or showMessageScreen call.
	 */
	private DisplayPanel current = null;
	/**
	 * The panel that current last replaced, which gives one level of history.
	 */
	private DisplayPanel previous = null;
	/**
	 * The screen to switch to after the next message panel, cleared once it is used or discarded.
	 */
	private ScreenType next = null;

	/**
	 * While set, setScreen ignores requests for the matching screen; internalFrameClosing clears
	 * them when an internal frame holding such a panel closes.
	 */
	private boolean showingMessageScreen = false;
	private boolean showingChartScreen = false;

	public HomeFullscreenGui(HomeGuiController guiController) {
		super(Messages.getString("app_title"));
		this.guiController = guiController;
		// Fullscreen mode makes the frame borderless, fixed-size and the full-screen window of the
		// default device; otherwise it is a plain 1024x768 window.
		if (HomeSettings.FULLSCREEN) {
			setUndecorated(true);
			setResizable(false);
			GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getDefaultScreenDevice()
					.setFullScreenWindow(this);
		} else {
			setSize(new Dimension(1024, 768));

		}

		// Multi-user clients start at the login screen, and single-user clients start at the
		// starting screen.
		if (HomeSettings.MULTIUSER) {
			setScreen(ScreenType.SCREEN_LOGIN);
		} else {
			setScreen(ScreenType.SCREEN_STARTING);
		}
		// Closing does nothing by itself, so the window listener registered next decides, and it
		// calls the controller's exit(0).
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		setVisible(true);
	}

	/**
	 * The panel is prepared with showPanel before it becomes the content pane; validate lays out
	 * the new pane after the swap.
	 */
	private void show(DisplayPanel panel) {
		panel.showPanel();
		setContentPane(panel);
		setVisible(true);
		validate();
	}

	/**
	 * Returns the user's confirmation only for blocking calls, and non-blocking calls return
	 * false; pmTitle is not used.
	 */
	public boolean showMessageScreen(MessageType type, String message, ActionListener listener,boolean blocking, String pmTitle) {
		if (current != null) {
			current.hidePanel();
		}
		previous = current;
		if (previous != null) {
			logger.debug("showMessageScreen: previous screen type: " + previous.getScreenType());
		} else {
			logger.debug("showMessageScreen: previous is null");
		}
		switch (type) {
		case INFO:
			current = new InformationMessagePanel(guiController, message,null);
			break;
		case CONFIRM:
			current = new ConfirmationMessagePanel(guiController, message,null);
			break;
		case PROGRESS:
			current = new ProgressMessagePanel(guiController, message, listener,null);
			break;
			case PATIENT_MESSAGE:
				current = new PatientMessagePanel(guiController,message,null);
			break;

			case TIMEOUT:
				current = new TimedInformationMessagePanel(guiController,message,30,null);
			break;
			case CONNECTION_FAILED:
				current = new RetryConnectionMessagePanel(guiController, message, -1, null);
			break;
			default:
				logger.error("showMessageScreen: Unhandled MessageType: " + type);
		}

		show(current);

		// The cast assumes every message panel built above is a MessagePanel; isConfirm waits for
		// the user's answer.
		if (blocking) {
			logger.debug("showMessageScreen: is blocking");
			boolean confirm = ((MessagePanel) current).isConfirm();
			// Example: with next set to SCREEN_MENU, a confirm shows the menu and returns true,
			// while a refusal leaves the message panel up and returns false.
			if (confirm) {
				// A pending next screen is applied only when the user confirms; on refusal it
				// is discarded.
				if (next != null) {
					setScreen(next);
					next = null;
				}
			} else {
				next = null;
			}
			return confirm;
		} else {
			// With no wait, the pending screen replaces the message panel at once, and the message
			// panel becomes previous.
			if (next != null) {
				setScreen(next);
				next = null;
			}
		}
		return false;
	}
	/**
	 * The pending screen is stored before delegating, so the shared overload can consume it after
	 * showing the message.
	 */
	public boolean showMessageScreen(MessageType type, String message, ScreenType next, ActionListener listener,
									 boolean blocking, String pmTitle) {
		this.next = next;
		return showMessageScreen(type, message, listener, blocking,null);
	}

	@Override
	public void closeMessageScreen(int result) {
		// This GUI implementation blocks on panel.isConfirm() so doesn't need to worry about closing it here.

	}

	/**
	 * An unauthenticated client goes to login, whatever previous holds; with no previous panel it
	 * goes to the main menu.
	 */
	public void restorePreviousScreen() {
		ScreenType type = null;
		if (!guiController.getClient().isAuthenticated()) {
			logger.debug("restorePreviousScreen: Client not authenticated;Reverting to Login.");
			type = ScreenType.SCREEN_LOGIN;
			setScreen(type);
			return;
		} else if (previous != null) {
			type = previous.getScreenType();
			if (type == null) {
				logger.error("restorePreviousScreen: Got null screentype from: " + previous.getClass().getName());
			}
		} else {
			logger.debug("restorePreviousScreen: previous screen type: null;Reverting to Main Menu.");
			type = ScreenType.SCREEN_MENU;
			setScreen(type);
			return;
		}

		switch (type) {

		// A previous message panel is not shown again; the menu is shown instead.
		case SCREEN_MESSAGE_PANEL:
			logger.debug("restorePreviousScreen: previous screen type: " + type + "; Reverting to Main Menu.");
			setScreen(ScreenType.SCREEN_MENU);
			break;
		default:
			logger.debug("restorePreviousScreen: previous screen type: " + type);
			// Swaps current and previous, so a second call with no other switch in between toggles
			// back to the first panel.
			DisplayPanel current = this.current;
			this.current = previous;
			previous = current;
			show(this.current);

		}
	}

	public void setScreen(ScreenType type) {
		logger.debug("Setting Screen: " + type);

		// These checks return before the current panel is hidden, so the screen on display stays
		// untouched.
		if (type == ScreenType.SCREEN_MESSAGES && showingMessageScreen) return;
		if (type == ScreenType.SCREEN_READINGS && showingChartScreen) return;

		if (current != null) {
			current.hidePanel();
		}

		previous = current; // TODO - should we always not set to previous?

		switch (type) {
		case SCREEN_LOGIN:
			// The login panel is preset with the server hostname from the client's session.
			current = new LoginPanel(guiController);
			((LoginPanel) current).setServerAddress(guiController.getClient().getSession().getServerHostname());
			break;
		case SCREEN_MENU:
			current = new MainMenuPanel(guiController);
			break;

		case SCREEN_MESSAGES:
			current = new MessagesPanel(guiController);
			break;
		case SCREEN_READINGS:
			current = new MedicalReadingsPanel(guiController);
			break;
		case SCREEN_STARTING:
			current = new StartingPanel(guiController, "StartingPanelResources");
			break;
		case RECONNECTING_SCREEN:
			current = new StartingPanel(guiController, "ReconnectingPanelResources");
			break;
		// Video call builds no panel, so the panel just hidden is shown again and is also recorded
		// as previous.
		case SCREEN_VIDEO_CALL:
			break;

		default:
			logger.error("setScreen: Unhandled screen type: " + type);
		}
		show(current);
	}

	@Override
	public void showManualReadingScreen(Class<? extends Reading> readingClass) {

	}

	@Override
	public void closeScreen(ScreenType type) {
		// TODO Do we need this for this implementation of HomeGui? Don't think so but if we do then remember to implement closing
// from ScreenType.SCREEN_VIDEO_CALL
	}

	@Override
	public void showPatientMessage(PatientMessage message) {
		if (message == null) {
			logger.info("messageReceived: null");
			return;
		}

		logger.debug("messageReceived: Displaying message: " + message);
		// The text is built as HTML, and each message field is escaped so any markup inside it
		// displays as literal text. The sender and the date are shown in red.
		String msg = "<html><font color=\"#000000\">" + Messages.getString("message_from") + "</font><font color=\"#FF0000\">"
				+ escapeHtml(message.getSendersName()) + "</font> on <font color=\"#FF0000\">"
				+ escapeHtml(Utils.formatDate(message.getDate()))
				+ "</font>:" + "<br>" + escapeHtml(message.getNote()) + "</html>";

		logger.debug("messageReceived: Displaying message");
		// Blocking call through the controller; the message is acknowledged and marked read only
		// when the user confirms.
		if (guiController.showMessageScreen(MessageType.PATIENT_MESSAGE, msg, true,"message-title")) {
			logger.debug("messageReceived: response received");
			HomeSession session = guiController.getClient().getSession();
			session.sendMessageAck(message);
			session.getPMHandler().messageRead(message);// TODO Set show response boolean
		}

	}

	/**
	 * Replaces the five characters that are special in HTML with entities, for example "a<b & c"
	 * becomes "a&lt;b &amp; c"; null becomes the text "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void loggedIn() {
// Not implemented - do we really need it?
	}

	@Override
	public void windowActivated(WindowEvent e) {

	}

	@Override
	public void windowClosed(WindowEvent e) {
		logger.info("Window Closed.");
		logger.debug("Calling exit");
		// windowClosing also calls exit(0), so both close events end up at the controller.
		guiController.exit(0);

	}

	@Override
	public void exit() {
		logger.info("exit: called.");
		current.hidePanel();
	}

	@Override
	public void windowClosing(WindowEvent e) {
// TODO CLose open pop-ups
		logger.info("Window closing.");
		logger.debug("Calling exit");
		guiController.exit(0);
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
		
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
		
	}

	@Override
	public void windowIconified(WindowEvent e) {
		
	}

	@Override
	public void windowOpened(WindowEvent e) {
		
	}

	@Override
	public void internalFrameActivated(InternalFrameEvent e) {
		
	}

	@Override
	public void internalFrameClosed(InternalFrameEvent e) {
		
	}

	@Override
	public void internalFrameClosing(InternalFrameEvent e) {
		// Clears the flag that matches the closing frame's panel type, which lets setScreen show
		// that screen again.
		DisplayPanel p = (DisplayPanel) e.getInternalFrame().getContentPane();
		if (p instanceof MessagesPanel) {
			showingMessageScreen = false;
		} else if (p instanceof MedicalReadingsPanel) {
			showingChartScreen = false;
		}

	}

	@Override
	public void internalFrameDeactivated(InternalFrameEvent e) {
		
	}

	@Override
	public void internalFrameDeiconified(InternalFrameEvent e) {
		
	}

	@Override
	public void internalFrameIconified(InternalFrameEvent e) {
		
	}

	@Override
	public void internalFrameOpened(InternalFrameEvent e) {
		
	}

	@Override
	public boolean useWindows() {
		// Reports a single-frame GUI; the two popup methods below throw instead of opening
		// windows.
		return false;
	}

	@Override
	public void showAsPopupWindow(String title, JPanel panel) throws UnimplementedException {
		throw new UnimplementedException("Unimplemented for non-framed GUIs.");
	}

	@Override
	public void removePopupWindow(String title) throws UnimplementedException {
		throw new UnimplementedException("Unimplemented for non-framed GUIs.");
	}

	@Override
	public void closeAllScreens() {
		// TODO Close all open screens e.g. video call
	}

}
