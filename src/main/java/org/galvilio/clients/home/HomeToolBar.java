/*
 * Builds the home client's top toolbar: a logo, a row of icon buttons that change screens, place a
 * call or exit, and a set of colour-bordered buttons with HTML labels. Each toolbar button wraps a
 * ToolBarAction that forwards its click to a handler method. Most handlers act only while the
 * shared enabled flag is true, and then ask the HomeGuiController to change screen or call the
 * practitioner. Text comes from a resource bundle loaded first in the constructor. Icons come from
 * the classpath under ICON_PATH, and a grey variant of each becomes that button's disabled icon.
 */
package org.galvilio.clients.home;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.home.displaypanels.ScreenType;

public class HomeToolBar extends JToolBar {
	private static final Logger logger = Logger.getLogger(HomeToolBar.class);
	private static final long serialVersionUID = 1L;
	private static final int BORDER_SIZE = 3;
	private HomeGuiController manager;
	/**
	 * The coloured bordered buttons: three, or four when HomeSettings.MULTIUSER is set. setEnabled
	 * walks this array without null checks, which holds because the constructor fills every slot.
	 */
	private JButton[] buttons = null;
	/**
	 * Mirrors the last value passed to setEnabled and starts false. Handlers read it, so their
	 * clicks do nothing until setEnabled(true) is called.
	 */
	private boolean enabled = false;
    private static final int ICON_WIDTH = 72;
    private static final int ICON_HEIGHT = 72;
    private ResourceBundle resources = null;
    /**
     * Buttons enabled and disabled together by setEnabled. It may hold a null entry for the video
     * button when video is off.
     */
    private ArrayList <JButton> buttonList = null;
    /**
     * The leading slash makes Class.getResource resolve this from the classpath root rather than
     * from this class's package.
     */
    private static final String ICON_PATH = "/org/galvilio/clients/home/icons/72x72/";

	public HomeToolBar(HomeGuiController manager) {
		super("");
		this.manager = manager;
        // Must run before any resources.getString call below, since it is what assigns resources.
        initResources("MainMenuPanelResources");
        buttonList = new ArrayList <JButton> ();

		JLabel logoLabel = new JLabel();
        // A plain file path resolved against the working directory, unlike the toolbar icons,
        // which are read from the classpath.
        logoLabel.setIcon(new ImageIcon("images/axon-t4-net-logo-small.png"));
        logoLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
        add(logoLabel, BorderLayout.WEST);

        // The fourth slot exists only in multi-user mode and is filled in the matching block
        // below.
        int buttonLen = 3;
        if (HomeSettings.MULTIUSER) {
        	buttonLen = 4;
        }
		buttons = new JButton[buttonLen];
		JLabel [] buttonLabels = new JLabel[buttonLen];
		
		buttons[0] = constructButton("messages-small.jpg", "messages", Color.YELLOW);
		buttons[0].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});
		buttonLabels[0] = constructButtonLabel(resources.getString("messages"), buttons[0]);

		buttons[1] = constructButton("doctor-small.jpg", "callDoctor", Color.RED);
		buttons[1].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});
		buttonLabels[1] = constructButtonLabel(resources.getString("make_call"), buttons[1]);

		buttons[2] = constructButton("readings-small.jpg", "viewReadings", Color.GREEN);
		buttons[2].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});
		buttonLabels[2] = constructButtonLabel(resources.getString("view_readings"), buttons[2]);

		if (HomeSettings.MULTIUSER) {
			buttons[3] = constructButton("blank.jpg", "viewReadings", Color.BLUE);
			buttons[3].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				}
			});
			buttonLabels[3] = constructButtonLabel(resources.getString("log_out"), buttons[3]);
		}

        // Each toolbar button takes a normal icon, passed through loadIcon, and an unscaled grey
        // icon for its disabled state. Either is null when its image is not on the classpath.
        ImageIcon icon = getIcon("chart.png");
        ImageIcon icon2 = getIcon("chart-grey.png");
        // A null name means the button shows only the icon, so the tooltip set below is the only
        // text the user sees.
        ToolBarAction chartAction = new ToolBarAction(null, loadIcon(icon), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	onGreenButtonPress();
            }});

        JButton chartButton = new JButton(chartAction);
        chartButton.setHorizontalTextPosition(SwingConstants.CENTER);
        chartButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        chartButton.setToolTipText(resources.getString("charts"));
        chartButton.setDisabledIcon(icon2);

		icon = getIcon("messages.png");
        icon2 = getIcon("messages-grey.png");
        ToolBarAction msgAction = new ToolBarAction(null, loadIcon(icon), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	onYellowButtonPress();
            }});
        JButton msgButton = new JButton(msgAction);
        msgButton.setHorizontalTextPosition(SwingConstants.CENTER);
        msgButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        msgButton.setToolTipText(resources.getString("messages"));
        msgButton.setDisabledIcon(icon2);

        // Stays null unless video is enabled. It is still added to buttonList, which is why
        // setEnabled checks for null.
        JButton videoButton = null;
        
        if (HomeSettings.VIDEO_ENABLED) {
			icon = getIcon("video.png");
	        icon2 = getIcon("video-grey.png");
	        ToolBarAction callAction = new ToolBarAction(null, loadIcon(icon), new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	onRedButtonPress();
	            }});
	        videoButton = new JButton(callAction);
	        videoButton.setHorizontalTextPosition(SwingConstants.CENTER);
	    	videoButton.setVerticalTextPosition(SwingConstants.BOTTOM);
	    	videoButton.setToolTipText(resources.getString("video-calls"));
	        videoButton.setDisabledIcon(icon2);
        }

        icon = getIcon("readings.png");
        icon2 = getIcon("readings-grey.png");
        ToolBarAction enterReadingsAction = new ToolBarAction(null, loadIcon(icon), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	enterReadingsButtonPressed();
            }});
        JButton readingsButton = new JButton(enterReadingsAction);
        readingsButton.setHorizontalTextPosition(SwingConstants.CENTER);
        readingsButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        readingsButton.setToolTipText(resources.getString("enter-readings"));
        readingsButton.setDisabledIcon(icon2);

        icon = getIcon("diary.png");
        icon2 = getIcon("diary-grey.png");
        ToolBarAction diaryAction = new ToolBarAction(null, loadIcon(icon), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	diaryButtonPressed();
            }});
        JButton diaryButton = new JButton(diaryAction);
        diaryButton.setHorizontalTextPosition(SwingConstants.CENTER);
        diaryButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        diaryButton.setToolTipText(resources.getString("diary"));
        diaryButton.setDisabledIcon(icon2);

        icon = getIcon("details.png");
        icon2 = getIcon("details-grey.png");
        ToolBarAction dataAction = new ToolBarAction(null, loadIcon(icon), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	dataButtonPressed();
            }});
        JButton dataButton = new JButton(dataAction);
        dataButton.setHorizontalTextPosition(SwingConstants.CENTER);
        dataButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        dataButton.setToolTipText(resources.getString("details"));
        dataButton.setDisabledIcon(icon2);

        icon = getIcon("password.png");
        icon2 = getIcon("password-grey.png");
        ToolBarAction passwordAction = new ToolBarAction(null, loadIcon(icon), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	passwordButtonPressed();
            }});
        JButton passwordButton = new JButton(passwordAction);
        passwordButton.setHorizontalTextPosition(SwingConstants.CENTER);
        passwordButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        passwordButton.setToolTipText(resources.getString("change-password"));
        passwordButton.setDisabledIcon(icon2);

        icon = getIcon("exit.png");
        icon2 = getIcon("exit-grey.png");
        ToolBarAction exitAction = new ToolBarAction(null, loadIcon(icon), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	exitButtonPressed();
            }});
        JButton exitButton = new JButton(exitAction);
        exitButton.setHorizontalTextPosition(SwingConstants.CENTER);
        exitButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        exitButton.setToolTipText(resources.getString("exit"));
        exitButton.setDisabledIcon(icon2);

        // Save buttons in a list in order to disable/enable as a block
        buttonList.add(diaryButton);
        buttonList.add(chartButton);
        buttonList.add(msgButton);
        buttonList.add(videoButton);
        buttonList.add(readingsButton);
        buttonList.add(dataButton);
        buttonList.add(passwordButton);  
        
       // The order of add calls sets the on-screen order. exitButton is kept out of buttonList, so
       // setEnabled(false) leaves exit clickable, and its handler skips the enabled check as well.
       this.addSeparator();
       this.add(diaryButton);
       this.add(chartButton);
       this.add(msgButton);
       // Guarded because videoButton is null when video is off.
       if (HomeSettings.VIDEO_ENABLED) {
    	   this.add(videoButton);
       }
       this.add(readingsButton);
       this.add(dataButton);
       this.addSeparator();
       this.add(passwordButton);
       this.addSeparator();
       this.add(exitButton);
	} 

	/**
	 * Prefixes basename with a fixed package. For example, "MainMenuPanelResources" becomes
	 * org.galvilio.clients.home.displaypanels.resources.MainMenuPanelResources, looked up for the
	 * default locale. A missing bundle is logged and resources keeps its previous value.
	 */
	protected void initResources(String basename) {
		final String RES_BASE = "org.galvilio.clients.home.displaypanels.resources.";
		String filename = RES_BASE + basename;
		try {
			logger.debug("Loading resource bundle " + filename);
			resources = ResourceBundle.getBundle(filename, Locale.getDefault());
		} catch (MissingResourceException mre) {
			logger.error("Missing resource: " + mre.getMessage());
		}
	}	

    /**
     * Returns null without logging when the file is not found under ICON_PATH.
     */
    private ImageIcon getIcon(String fileName) {
    	URL url = HomeToolBar.class.getResource(ICON_PATH + fileName);
    	ImageIcon icon = null;
    	
    	if (url != null) {
    		icon = new ImageIcon(url);
    	}
    	
    	return icon;
    }
    
    /**
     * Resolves iconname relative to this class and logs a missing resource before returning null.
     * An icon shorter than ICON_HEIGHT is replaced by a smooth getScaledInstance copy; a taller
     * one is returned unchanged.
     */
    private ImageIcon loadIcon(String iconname) {
		java.net.URL imgURL = HomeToolBar.class.getResource(iconname);
		if (imgURL == null) {
			logger.error("URL is null for resource: " + iconname);
			return null;
		} else {
			ImageIcon icon = new ImageIcon(imgURL);
			if (icon.getIconHeight() < ICON_HEIGHT) {
				Image image = icon.getImage();
				int w = (int) ((double)icon.getIconHeight() / (double)icon.getIconWidth() * (double)ICON_WIDTH);
				image = image.getScaledInstance(w, ICON_WIDTH, Image.SCALE_SMOOTH);
				icon = new ImageIcon(image);
			}
			return icon;
		}
	}
    
    /**
     * The same resizing as the String overload, applied to an already loaded icon. A null icon
     * yields null, so a missing image passes straight through to the ToolBarAction.
     */
    private ImageIcon loadIcon(ImageIcon icon) {
   
		if (icon == null) {
			return null;
		} else {
			if (icon.getIconHeight() < ICON_HEIGHT) {
				Image image = icon.getImage();
				int w = (int) ((double)icon.getIconHeight() / (double)icon.getIconWidth() * (double)ICON_WIDTH);
				image = image.getScaledInstance(w, ICON_WIDTH, Image.SCALE_SMOOTH);
				icon = new ImageIcon(image);
			}
			return icon;
		}
	}

	/**
	 * Updates the component itself, the enabled flag read by the handlers, every coloured button
	 * and every non-null entry in buttonList. exitButton is left as it was.
	 */
	public void setEnabled(boolean enabled) {
		logger.debug("Setting toolbar enabled: " + enabled);
		super.setEnabled(enabled);
		this.enabled = enabled;
		for(JButton button: buttons) {
			button.setEnabled(enabled);
		}
		
		Iterator <JButton> it = buttonList.iterator();
		
		while (it.hasNext()) {
			JButton b = it.next();
			
			// Skips the null video entry when video calls are off.
			if (b != null) {
				b.setEnabled(enabled);
			}
		}
	}
	
	/**
	 * Prefixes the file name with "images/", so the image is read relative to the working
	 * directory.
	 */
	private JButton constructButton(String imagefilename, String action, Color color) {
		return constructButton(new ImageIcon("images/" + imagefilename), action, color);
	}

	private JButton constructButton(ImageIcon buttonImage, String action, Color color) {
		JButton button = new JButton(new ImageIcon("images/" + buttonImage));
		button.setSize(40, 40);
		button.setActionCommand(action);
		button.setBorderPainted(true);
        // A BORDER_SIZE-pixel matte border on all four sides in the button's colour. Content-area
        // filling is off, so only the icon and this border are painted.
        button.setBorder(BorderFactory.createMatteBorder(BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, color));
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        
        return button;
	}

	/**
	 * The <html> prefix makes Swing render the text as HTML, centred. setLabelFor links the label
	 * to its button for accessibility.
	 */
	private JLabel constructButtonLabel(String label, JButton b) {
		StringBuffer labelBuf = new StringBuffer("<html><center>");
		labelBuf.append(label);
		labelBuf.append("</center></html>");
		JLabel buttonLabel = new JLabel(labelBuf.toString());
		buttonLabel.setLabelFor(b);
		buttonLabel.setHorizontalAlignment(SwingConstants.CENTER);
		buttonLabel.setHorizontalTextPosition(SwingConstants.CENTER);

		return buttonLabel;
	}

	/**
	 * Always reports the menu screen, whatever screen the manager is showing.
	 */
	public ScreenType getScreenType() {
		return ScreenType.SCREEN_MENU;
	}

	public void hidePanel() {
	}
	
	/**
	 * Exits through the manager with status 0 and, unlike most handlers, does not check enabled.
	 */
	protected void onBlueButtonPress() {
		logger.debug("Calling exit");
		manager.exit(0);
	}

	/**
	 * Bound to the chart button. It opens the readings screen, not the enter-readings screen used
	 * by enterReadingsButtonPressed.
	 */
	protected void onGreenButtonPress() {
		if (enabled) {
			manager.setScreen(ScreenType.SCREEN_READINGS);
		}
	}
	
	protected void enterReadingsButtonPressed() {
		if (enabled) {
			manager.setScreen(ScreenType.SCREEN_ENTER_READINGS);
		}
	}

	protected void diaryButtonPressed() {
		if (enabled) {
			manager.setScreen(ScreenType.SCREEN_DIARY);
		}
	}

	protected void dataButtonPressed() {
		if (enabled) {
			manager.setScreen(ScreenType.SCREEN_DATA);
		}
	}
	
	protected void passwordButtonPressed() {
		if (enabled) {
			manager.setScreen(ScreenType.SCREEN_CHANGE_PASSWORD);
		}
	}
	
	/**
	 * No enabled check, so exit works even while the toolbar is disabled.
	 */
	protected void exitButtonPressed() {
		logger.debug("Calling exit");
		manager.exit(0);
	}

	/**
	 * Calls the patient's practitioner, as the main menu's red button does.
	 */
	protected void onRedButtonPress() {
		// Ignores clicks while the toolbar is disabled.
		if (enabled) {
			manager.callPractitioner();
		}
	}

	/**
	 * Bound to the messages toolbar button.
	 */
	protected void onYellowButtonPress() {
		if (enabled) {
			manager.setScreen(ScreenType.SCREEN_MESSAGES);
		}
	}	

	public void showPanel() {
	}

	/**
	 * Adapts a plain ActionListener into an Action, so JButton(Action) takes its icon from the
	 * action. The listener is called directly on each click, so it must be non-null.
	 */
	class ToolBarAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		ActionListener listener;
		
		public ToolBarAction(String str, Icon i, ActionListener l) {
			super(str, i);
			listener = l;
		}

		public void actionPerformed(ActionEvent e) {
			listener.actionPerformed(e);
		}
	}	
}
