/*
 * Main Swing window: screens are internal frames on a desktop pane under a toolbar, while messages
 * are internal frames on a transparent glass pane that takes the mouse while it is shown. Screens
 * are kept in frames by ScreenType, so setScreen and show bring an open frame forward instead of
 * building another. Each message has its own numbered frame in messagePanels, and pop-ups sit in
 * windows by title. A frame closed from its title bar goes through internalFrameClosing, which
 * drops it from those maps. A screen passed along with a message waits in next until that message
 * has been handled.
 */
package org.galvilio.clients.home;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Logger;
import org.galvilio.clients.MessageType;
import org.galvilio.clients.Messages;
import org.galvilio.clients.home.displaypanels.ChangePasswordPanel;
import org.galvilio.clients.home.displaypanels.ConfirmationMessagePanel;
import org.galvilio.clients.home.displaypanels.DataPanel;
import org.galvilio.clients.home.displaypanels.DiaryPanel;
import org.galvilio.clients.home.displaypanels.DisplayPanel;
import org.galvilio.clients.home.displaypanels.EnterReadingsPanel;
import org.galvilio.clients.home.displaypanels.InformationMessagePanel;
import org.galvilio.clients.home.displaypanels.JPanelPanel;
import org.galvilio.clients.home.displaypanels.LoginPanel;
import org.galvilio.clients.home.displaypanels.ManualReadingPanel;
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

public class HomeFramesGui extends JFrame implements HomeGui, WindowListener,
		InternalFrameListener {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(HomeFramesGui.class);
	private final HomeGuiController guiController;
	/**
	 * Screen to show after the current message; written by the six-argument showMessageScreen and
	 * cleared by the five-argument one once it has been set, while a false reply leaves it in
	 * place for the next message.
	 */
	private ScreenType next = null;

	private JDesktopPane desktop = null;
	/**
	 * One frame per screen type; each message frame is also stored under SCREEN_MESSAGE_PANEL,
	 * overwriting the previous message's entry, so only messagePanels tracks every open message.
	 */
	private HashMap<ScreenType, HomeInternalFrame> frames = null;
	/**
	 * Pop-up windows keyed by title; a second pop-up with the same title takes over the open frame.
	 */
	private HashMap<String, JInternalFrame> windows = new HashMap<String, JInternalFrame>();

	/**
	 * Next message id: each message takes the current value and then increments it, so the first
	 * message gets 0. The id is handed to the panel and is the key closeMessageScreen looks up.
	 */
	private int messagePanelID = 0;
	/**
	 * Open message frames by id; once it is empty the glass pane is hidden.
	 */
	private HashMap<Integer, HomeInternalFrame> messagePanels = null;

	private HomeToolBar toolbar = null;
	private JPanel glassPanel = null;

	public HomeFramesGui(HomeGuiController controller) {
		super(Messages.getString("app_title"));
		guiController = controller;
		// ImageIcon with a string argument reads a file path, here relative to the working
		// directory.
		this.setIconImage(new ImageIcon("images/axont4-16.png").getImage());

		// setUndecorated must run before the window becomes displayable, so it comes before
		// setFullScreenWindow shows the frame.
		if (HomeSettings.FULLSCREEN) {
			setUndecorated(true);
			setResizable(false);
			GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getDefaultScreenDevice().setFullScreenWindow(this);
		} else {
			setSize(new Dimension(1020, 700));
		}

		// set the display
		try {
			// All font overrides share this try, so if the look and feel cannot be set none of
			// them are applied; they reach only components built after this point, such as the
			// toolbar and panels created below.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			UIManager.put("Button.font", HomeGuiController.GUI_FONT);
			UIManager.put("CheckBox.font", HomeGuiController.GUI_FONT);
			UIManager.put("ComboBox.font", HomeGuiController.GUI_FONT);
			UIManager.put("EditorPane.font", HomeGuiController.GUI_FONT);
			UIManager.put("FormattedTextField.font",
					HomeGuiController.GUI_FONT);
			UIManager.put("Label.font", HomeGuiController.GUI_FONT);
			UIManager.put("List.font", HomeGuiController.GUI_FONT);
			UIManager.put("Menu.font", HomeGuiController.GUI_FONT);
			UIManager.put("Panel.font", HomeGuiController.GUI_FONT);
			UIManager.put("PasswordField.font", HomeGuiController.GUI_FONT);
			UIManager.put("TabbedPane.font", HomeGuiController.GUI_FONT);
			UIManager.put("TextField.font", HomeGuiController.GUI_FONT);
			UIManager.put("TitledBorder.font", HomeGuiController.GUI_FONT);
			UIManager.put("ToolTip.font", HomeGuiController.GUI_FONT);
		} catch (Exception e) {

			logger.debug("Exception ignored: " + e.getMessage());
		}

		frames = new HashMap<ScreenType, HomeInternalFrame>();
		messagePanels = new HashMap<Integer, HomeInternalFrame>();

		desktop = new JDesktopPane();

		// set up the toolbar
		toolbar = new HomeToolBar(controller);

		// Stays disabled until loggedIn enables it.
		toolbar.setEnabled(false);
		toolbar.setFloatable(false);
		getContentPane().add(toolbar, BorderLayout.NORTH);

		// add the desktop
		getContentPane().add(desktop, BorderLayout.CENTER);

		// add the message panel
		glassPanel = new JPanel();
		// Non-opaque so the desktop stays visible beneath it; show adds message frames to it
		// later.
		glassPanel.setOpaque(false);
		glassPanel.setVisible(true);
		this.setGlassPane(glassPanel);

		// Closing the window does not dispose it; windowClosing hands the exit to the controller
		// instead.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

		// Shown before the first screen, so the desktop pane has been laid out and centreFrame
		// gets its real size.
		setVisible(true);

		// The starting screen is closed by the first setScreen call that follows.
		setScreen(ScreenType.SCREEN_STARTING);
	}

	/**
	 * Shows a panel as a frame for the given screen type, bringing back the existing frame if one
	 * is already registered for that type; each message gets a frame of its own.
	 */
	private HomeInternalFrame show(DisplayPanel panel, ScreenType type) {
		logger.debug("Showing " + type + ": " + panel.toString());

		// make sure we don't have this frame visible already
		if (frames.containsKey(type) && type != ScreenType.SCREEN_MESSAGE_PANEL) {
			logger.debug("Frame already visible");
			HomeInternalFrame frame = frames.get(type);

			// A hidden registered frame is shown again; readings and diary are maximised first,
			// and centreFrame then keeps them at the desktop size at 0,0.
			if (!frame.isVisible()) {
				frame.setVisible(true);

				// maximise the frame if necessary
				if (type == ScreenType.SCREEN_READINGS
						|| type == ScreenType.SCREEN_DIARY) {
					logger.debug("Maximising readings screen");
					try {
						frame.setMaximum(true);
					} catch (PropertyVetoException e) {
						logger.error("Unhandled PropertyVetoException. Ignoring.", e);
					}
				}

				centreFrame(desktop, frame);
			}
			frame.moveToFront();
			// The new panel is not put into the existing frame; showPanel is called on it while
			// the frame keeps its old content. Messages never come here.
			panel.showPanel();

			return frame;
		}

		logger.debug("Frame not visible");

		HomeInternalFrame frame = new HomeInternalFrame(type);

		frame.setContentPane(panel);
		// Bounds come from the frame's preferred size once the panel is its content; centreFrame
		// may shrink them below.
		frame.setBounds(0, 0, (int) frame.getPreferredSize().getWidth(),
				(int) frame.getPreferredSize().getHeight());
		frame.setTitle(panel.getTitle());

		frame.setMinimumSize(panel.getMinimumSize());
		frame.addInternalFrameListener(this);

		frame.setFrameIcon(new ImageIcon("images/axont4-16.png"));

		// configure fixed frames
		if (type == ScreenType.SCREEN_LOGIN
				|| type == ScreenType.SCREEN_MESSAGE_PANEL
				|| type == ScreenType.SCREEN_STARTING
				|| type == ScreenType.RECONNECTING_SCREEN) {
			frame.setClosable(false);
			frame.setMaximizable(false);
			frame.setResizable(false);
		}

		if (type == ScreenType.SCREEN_ENTER_READINGS
				|| type == ScreenType.SCREEN_DATA
				|| type == ScreenType.SCREEN_MANUAL_READING) {
			frame.setMaximizable(false);
		}

		if (type == ScreenType.SCREEN_ENTER_READINGS
				|| type == ScreenType.SCREEN_DATA) {
			frame.setResizable(false);
		}

		frame.setIconifiable(false);

		if (panel instanceof MessagePanel) {
			// messages go on the glass panel, which blocks mouse input to the
			// screens beneath while a message is shown.
			glassPanel.add(frame);
			// The adapter hides the glass pane when this frame closes and no message ids remain.
			frame.addInternalFrameListener(new ModalAdapter(glassPanel));

			glassPanel.setVisible(true);
		} else {
			desktop.add(frame);
		}

		centreFrame(desktop, frame);
		frame.setVisible(true);

		frames.put(type, frame);

		// showPanel runs after the frame is visible, both for new frames and for reused ones
		// above.
		panel.showPanel();

		return frame;
	}

	/**
	 * Shrinks the frame to fit the pane and centres it, but the position uses the size before
	 * shrinking, clamped at 0. Example: pane 1000x600 and frame 400x800 give size 400x600 and
	 * location x = 500 - 200 = 300, y = max(0, 300 - 400) = 0.
	 */
	private void centreFrame(JDesktopPane pane, JInternalFrame frame) {
		Dimension size = frame.getSize();
		Dimension paneSize = pane.getSize();

		logger.debug("Frame size: " + size.toString());
		logger.debug("Desktop size: " + paneSize.toString());

		int width = size.width;
		int height = size.height;

		if (size.height > paneSize.height)
			height = paneSize.height;

		if (size.width > paneSize.width)
			width = paneSize.width;

		logger.debug("Setting frame size: " + width + "x" + height);

		frame.setSize(width, height);

		int x = Math.max(0, (paneSize.width / 2) - (size.width / 2));
		int y = Math.max(0, (paneSize.height / 2) - (size.height / 2));

		logger.debug("Setting frame location: " + x + "," + y);

		frame.setLocation(x, y);
	}

	/**
	 * Builds the panel for the message type, shows it on the glass pane and records its frame
	 * under a new id; with wantReply the panel's isConfirm answer is returned, otherwise false.
	 */
	@Override
	public boolean showMessageScreen(MessageType type, String message,
			ActionListener actHandler, boolean wantReply, String titleKey) {
		logger.debug("Showing message screen: " + type);
		MessagePanel panel = null;
		// The local copy keeps this message's id while the field moves on to the next one.
		int messagePanelID = this.messagePanelID;
		this.messagePanelID++;
		switch (type) {
		case INFO:
			panel = new InformationMessagePanel(guiController, message,
					messagePanelID, titleKey);
			break;
		case CONFIRM:
			panel = new ConfirmationMessagePanel(guiController, message,
					messagePanelID, titleKey);
			break;
		case PROGRESS:
			panel = new ProgressMessagePanel(guiController, message,
					actHandler, messagePanelID, titleKey);
			break;
		case PATIENT_MESSAGE:
			panel = new PatientMessagePanel(guiController, message,
					messagePanelID, titleKey);
			break;
		case TIMEOUT:
			panel = new TimedInformationMessagePanel(guiController, message,
					30, messagePanelID, titleKey);
			break;
		case CONNECTION_FAILED:
			panel = new RetryConnectionMessagePanel(guiController, message, messagePanelID, titleKey);
			break;

		default:
			logger.error("showMessageScreen: Unhandled MessageType: " + type);
			break;
		}

		// An unhandled type has still used up an id, and next is left set for the following
		// message.
		if (panel == null) {
			logger.error("No window to show. Aborting.");
			return false;
		}

		// set this panel as the currently visible panel
		HomeInternalFrame frame = show(panel, ScreenType.SCREEN_MESSAGE_PANEL);
		messagePanels.put(messagePanelID, frame);

		// check if this is a blocking call
		if (wantReply) {
			// is a blocking call
			logger.debug("showMessageScreen: is blocking");
			// Only a true answer shows and clears the pending screen.
			boolean isOk = panel.isConfirm();

			// do we need to set the next panel?
			if (isOk && next != null) {
				setScreen(next);
				next = null;
			}

			return isOk;
		}

		// do we need to set the next panel?
		if (next != null) {
			setScreen(next);
			next = null;
		}
		return false;
	}

	@Override
	public boolean showMessageScreen(MessageType type, String message,
			ScreenType next, ActionListener actHandler, boolean wantReply,
			String titleKey) {
		// The field is set before delegating because the other overload reads it only after the
		// message is shown.
		this.next = next;
		return showMessageScreen(type, message, actHandler, wantReply, titleKey);
	}

	@Override
	public void closeMessageScreen(int id) {
		logger.debug("Closing message screen " + id);
		HomeInternalFrame frame;

		if (messagePanels.containsKey(id)) {
			// Removed before closing, so when ModalAdapter.internalFrameClosed runs for this frame
			// the map no longer holds it.
			frame = messagePanels.remove(id);

			if (frame != null) {
				try {
					// A veto is ignored; the id is gone from the map either way.
					frame.setClosed(true);
				} catch (PropertyVetoException e) {
				}
			}
		}

		// Runs even for an unknown id, so the glass pane is hidden whenever no messages remain.
		if (messagePanels.size() == 0) {
			glassPanel.setVisible(false);
		}
	}

	/**
	 * Frames are detached from the glass pane rather than closed, so no internal frame events or
	 * ModalAdapter callbacks run for them.
	 */
	public void closeAllMessageScreens() {
		glassPanel.removeAll();
		messagePanels.clear();
		glassPanel.setVisible(false);
	}

	@Override
	public void restorePreviousScreen() {
		// we can't get back to a previous screen with this gui implementation.
	}

	@Override
	public void setScreen(ScreenType type) {
		logger.debug("Setting Screen: " + type);
		DisplayPanel next = null;
		
		// remove the starting screen if necessary
		if (frames.containsKey(ScreenType.SCREEN_STARTING)) {
			// Every call closes the starting screen first; setScreen(SCREEN_STARTING) while it is
			// open therefore closes it and builds a fresh one below.
			closeScreen(ScreenType.SCREEN_STARTING);
		}

		// see if we already have that window open
		if (frames.containsKey(type)) {
			logger.debug("Frame already visible");
			HomeInternalFrame frame = frames.get(type);

			if (!frame.isVisible()) {
				frame.setVisible(true);

				// maximize frames as necessary
				if (type == ScreenType.SCREEN_READINGS
						|| type == ScreenType.SCREEN_DIARY) {
					logger.debug("Maximising readings screen");
					try {
						frame.setMaximum(true);
					} catch (PropertyVetoException e) {

						logger.error("Unhandled PropertyVetoException. Ignoring.", e);
					}
				}

				centreFrame(desktop, frame);
			}
			frame.moveToFront();

			try {
				// A reused frame keeps its own panel, and showPanel is called on it again each
				// time the screen is selected.
				DisplayPanel panel = (DisplayPanel) frame.getContentPane();

				panel.showPanel();
			} catch (ClassCastException e) {
				logger.error("Frame of type " + type
						+ " is not a DisplayPanel");
			}

			return;
		}

		// otherwise show the selected frame
		switch (type) {
		case SCREEN_LOGIN:
			// The client must already have a session here, since the login panel is given its
			// server host name.
			next = new LoginPanel(guiController);
			((LoginPanel) next).setServerAddress(guiController.getClient().getSession().getServerHostname());
			break;
		case SCREEN_MENU:
			// Not used in this implementation
			break;
		case SCREEN_MESSAGES:
			next = new MessagesPanel(guiController);
			break;
		case SCREEN_READINGS:
			next = new MedicalReadingsPanel(guiController);
			break;
		case SCREEN_STARTING:
			next = new StartingPanel(guiController, "StartingPanelResources");
			break;
		case RECONNECTING_SCREEN:
			next = new StartingPanel(guiController, "ReconnectingPanelResources");
			break;
		case SCREEN_DATA:
			next = new DataPanel(guiController);
			break;
		case SCREEN_ENTER_READINGS:
			next = new EnterReadingsPanel(guiController);
			break;
		case SCREEN_CHANGE_PASSWORD:
			next = new ChangePasswordPanel(guiController);
			break;
		case SCREEN_DIARY:
			next = new DiaryPanel(guiController);
			break;

		case SCREEN_VIDEO_CALL:
			break;

		case SCREEN_MANUAL_READING:
			// will be handled else where
			break;

		default:
			logger.error("setScreen: Unhandled screen type: " + type);
			break;

		}

		// Menu, video call and manual reading leave next null, so for them nothing is shown beyond
		// closing the starting screen.
		if (next != null) {
			show(next, type);
		}
	}

	@Override
	public void showManualReadingScreen(Class<? extends Reading> clazz) {
		DisplayPanel reading = new ManualReadingPanel(guiController, clazz);
		// Any open manual reading frame is closed first; otherwise show would reuse it and the new
		// reading class would not be displayed.
		closeScreen(ScreenType.SCREEN_MANUAL_READING);
		show(reading, ScreenType.SCREEN_MANUAL_READING);
	}

	@Override
	public void closeAllScreens() {
		logger.info("Closing all screens and message screens");
		// iterate over a copy, closing a frame removes it from the map
		for (ScreenType type : new ArrayList<ScreenType>(frames.keySet())) {
			HomeInternalFrame frame = frames.get(type);
			if (frame != null) {
				try {
					frame.setClosed(true);
				} catch (PropertyVetoException e) {
					logger.debug("Ignored PropertyVetoException", e);
				}
				frames.remove(type);
			}
		}

		closeAllMessageScreens();
	}

	/**
	 * For SCREEN_MESSAGE_PANEL the mapped frame is only the latest message, so every message frame
	 * is then dropped from the glass pane as well.
	 */
	@Override
	public void closeScreen(ScreenType type) {
		logger.debug("Closing screen " + type);
		HomeInternalFrame frame = frames.get(type);

		if (frame != null) {
			try {
				frame.setClosed(true);
			} catch (PropertyVetoException e) {
				logger.debug("Ignored PropertyVetoException", e);
			}
			frames.remove(type);
		}

		if (type == ScreenType.SCREEN_MESSAGE_PANEL) {
			closeAllMessageScreens();
		}
	}

	public void setToolbarEnabled(boolean enabled) {
		toolbar.setEnabled(enabled);
	}

	@Override
	public void showPatientMessage(PatientMessage message) {
		if (message == null) {
			logger.info("messageReceived: null");
			return;
		}

		logger.debug("messageReceived: Displaying message: " + message);
		// Label text in black, sender and date in red, the note on a new line; sender name and
		// note are placed into the HTML unchanged.
		String messageStr = "<html><font color=\"#000000\">"
				+ Messages.getString("message_from")
				+ "</font> <font color=\"#FF0000\">"
				+ message.getSendersName()
				+ "</font> on <font color=\"#FF0000\">"
				+ Utils.formatDate(message.getDate()) + "</font>:<br>"
				+ message.getNote() + "</html>";

		logger.debug("messageReceived: Displaying message");
		// The server acknowledgement and the read mark in the handler happen only on a true reply;
		// otherwise the message stays unacknowledged.
		if (guiController.showMessageScreen(MessageType.PATIENT_MESSAGE,
				messageStr, true, "message-title")) {
			// acknowledge the message to the server
			logger.debug("messageReceived: response received");
			HomeSession session = (HomeSession) guiController.getClient()
					.getSession();

			session.sendMessageAck(message);
			session.getPMHandler().messageRead(message);
		}
	}

	@Override
	public void loggedIn() {
		setToolbarEnabled(true);
		// setScreen also closes the starting screen if it is still open, so the diary replaces it.
		setScreen(ScreenType.SCREEN_DIARY);
	}

	@Override
	public void windowActivated(WindowEvent event) {}

	/**
	 * Both the closing and the closed window events hand over to the controller's exit with status
	 * 0.
	 */
	@Override
	public void windowClosed(WindowEvent event) {
		logger.info("Window Closed.");
		logger.debug("Calling exit");
		guiController.exit(0);
	}

	/**
	 * Tells every screen panel registered in frames that it is hidden; pop-ups in windows and
	 * message frames no longer mapped are not visited.
	 */
	@Override
	public void exit() {
		logger.info("exit: called.");
		for (HomeInternalFrame frame : frames.values()) {
			DisplayPanel panel = (DisplayPanel) frame.getContentPane();
			panel.hidePanel();
		}
	}

	@Override
	public void windowClosing(WindowEvent event) {
		logger.info("Window closing.");
		logger.debug("Calling exit");
		guiController.exit(0);
	}

	@Override
	public void windowDeactivated(WindowEvent event) {}

	@Override
	public void windowDeiconified(WindowEvent event) {}

	@Override
	public void windowIconified(WindowEvent event) {}

	@Override
	public void windowOpened(WindowEvent event) {}

	@Override
	public void internalFrameActivated(InternalFrameEvent event) {}

	@Override
	public void internalFrameClosed(InternalFrameEvent event) {}

	/**
	 * Screen frames are removed from frames by screen type; pop-ups are removed from windows, by
	 * title when their content is not a DisplayPanel.
	 */
	@Override
	public void internalFrameClosing(InternalFrameEvent event) {
		JInternalFrame frame = event.getInternalFrame();
		DisplayPanel panel;
		
		try {
			panel = (DisplayPanel) frame.getContentPane();
			
			// The panel is told it is hidden before its frame leaves the map.
			panel.hidePanel();
			frames.remove(((DisplayPanel)frame.getContentPane()).getScreenType());
			// a new pop-up's JPanelPanel has no screen type, but showAsPopupWindow finds its frame here
			windows.values().remove(frame);
		} catch (ClassCastException e) {
			// A reused pop-up holds the raw panel given to showAsPopupWindow, so unless that panel
			// is a DisplayPanel its closing lands here and is matched by title.
			windows.remove(frame.getTitle());
		}
	}

	@Override
	public void internalFrameDeactivated(InternalFrameEvent event) {}

	@Override
	public void internalFrameDeiconified(InternalFrameEvent event) {}

	@Override
	public void internalFrameIconified(InternalFrameEvent event) {}

	@Override
	public void internalFrameOpened(InternalFrameEvent event) {
		JInternalFrame frame = event.getInternalFrame();
		logger.debug("****" + frame.getSize());
	}

	/**
	 * Hides the glass pane once the last message is closed. The empty mouse listeners are enough
	 * for the visible glass pane to take mouse events from the screens beneath; one more pair is
	 * added for each message frame.
	 */
	class ModalAdapter extends InternalFrameAdapter {
		Component glass;

		public ModalAdapter(Component glass) {
			this.glass = glass;

			MouseInputAdapter mia = new MouseInputAdapter() {
			};
			glass.addMouseListener(mia);
			glass.addMouseMotionListener(mia);
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			logger.debug("messagePanels: " + messagePanels.toString());
			// Reads the outer messagePanels, which closeMessageScreen updates before it closes the
			// frame.
			if (messagePanels.size() == 0) {
				glass.setVisible(false);
			}
		}
	}

	@Override
	public boolean useWindows() {
		return true;
	}

	@Override
	public void showAsPopupWindow(String title, JPanel panel) {
		showAsPopupWindow(title, panel, true);
	}

	/**
	 * The title is the key: a second call for an open title swaps in the new panel directly,
	 * without the JPanelPanel wrapper, and ignores closable.
	 */
	public void showAsPopupWindow(String title, JPanel panel, boolean closable) {
		logger.debug("Showing " + panel.toString());

		// make sure we don't have this frame visible already
		if (windows.containsKey(title)) {
			logger.debug("Frame already visible");
			JInternalFrame frame = windows.get(title);

			frame.setContentPane(panel);

			if (!frame.isVisible()) {
				frame.setVisible(true);

				centreFrame(desktop, frame);
			}
			frame.moveToFront();
		} else {
			logger.debug("Frame not visible");

			// The constructor flags make the frame resizable, closable, maximizable and
			// iconifiable; iconifying is turned off below, and closable false turns off the other
			// three.
			JInternalFrame frame = new JInternalFrame(title, true, true, true,
					true);

			frame.setContentPane(new JPanelPanel(guiController, panel));
			frame.setBounds(0, 0, (int) frame.getPreferredSize().getWidth(),
					(int) frame.getPreferredSize().getHeight());
			frame.setTitle(title);
			frame.addInternalFrameListener(this);

			frame.setFrameIcon(new ImageIcon("images/axont4-16.png"));

			if (!closable) {
				frame.setClosable(false);
				frame.setMaximizable(false);
				frame.setResizable(false);
			}

			frame.setIconifiable(false);

			// The panel's preferred size replaces the bounds set from the frame's preferred size
			// above; centreFrame may then shrink it to the desktop.
			frame.setSize(panel.getPreferredSize());
			frame.setMinimumSize(panel.getMinimumSize());
			frame.setPreferredSize(panel.getPreferredSize());
			desktop.add(frame);

			centreFrame(desktop, frame);
			frame.setVisible(true);

			windows.put(title, frame);
		}
	}

	@Override
	public void removePopupWindow(String title) {
		if (windows.containsKey(title)) {
			try {
				// setClosed on a JInternalFrame fires the closed event, not closing, so
				// internalFrameClosing does not run and the title is removed here, also after a
				// veto.
				windows.get(title).setClosed(true);
			} catch (PropertyVetoException e) {
				logger.error("Window close was vetod", e);
			}
			windows.remove(title);
		} else {
			logger.error("Unable to find popup window with name: "
					+ title);
		}
	}

	

}
