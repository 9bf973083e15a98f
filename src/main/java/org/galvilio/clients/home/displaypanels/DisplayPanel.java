package org.galvilio.clients.home.displaypanels;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.galvilio.clients.home.HomeGuiController;

/**
 * A screen of the home client. Each screen has the four coloured buttons of the unit, which a
 * screen places where it wants them; a press calls the matching on...ButtonPress method.
 */
public abstract class DisplayPanel extends JPanel {

    private static final Logger logger = Logger.getLogger(DisplayPanel.class);

    private static final long serialVersionUID = 1L;

    /** Width of the coloured border of a button. */
    private static final int BORDER_SIZE = 6;

    /** The controller the screen works through. */
    protected HomeGuiController manager;

    /** The screen's resource bundle, once initResources has loaded it. */
    protected ResourceBundle resources = null;

    protected JButton blueBtn;
    protected JButton redBtn;
    protected JButton yellowBtn;
    protected JButton greenBtn;

    /** The title of the screen's frame. */
    private String title = "";

    public DisplayPanel(HomeGuiController manager) {
        this.manager = manager;
        // The buttons exist before a subclass constructor runs, so subclasses may change their
        // icons or place them.
        blueBtn = constructButton(ButtonColour.BLUE, Color.BLUE);
        redBtn = constructButton(ButtonColour.RED, Color.RED);
        yellowBtn = constructButton(ButtonColour.YELLOW, Color.YELLOW);
        greenBtn = constructButton(ButtonColour.GREEN, Color.GREEN);
    }

    /**
     * Looks up the bundle under the displaypanels resources package for the default locale. If it
     * is missing, the error is only logged and resources stays null.
     */
    protected void initResources(String basename) {
        String filename = "org.galvilio.clients.home.displaypanels.resources." + basename;
        try {
            logger.debug("Loading resource bundle " + filename);
            resources = ResourceBundle.getBundle(filename, Locale.getDefault());
        } catch (MissingResourceException mre) {
            logger.error("Missing resource: " + mre.getMessage());
        }
    }

    private JButton constructButton(final ButtonColour colour, Color color) {
        // Every button starts with the blank image; a screen may swap it.
        JButton button = new JButton(new ImageIcon(HomeGuiController.IMAGESDIR + "blank.jpg"));
        // The border, drawn BORDER_SIZE pixels wide on every side in the button's colour, is what
        // shows which button it is.
        button.setBorder(BorderFactory.createMatteBorder(BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, color));
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                logger.debug(colour + " button pressed");
                // GREEN falls to the default case, as would any colour added later.
                switch (colour) {
                case BLUE:
                    onBlueButtonPress();
                    break;
                case RED:
                    onRedButtonPress();
                    break;
                case YELLOW:
                    onYellowButtonPress();
                    break;
                default:
                    onGreenButtonPress();
                }
            }
        });
        return button;
    }

    /**
     * The button of the given colour above its label.
     */
    protected JPanel buttonBox(ButtonColour colour, String label) {
        JPanel box = new JPanel();
        box.setOpaque(false);
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        // There is one button per colour. Adding it to a second box takes it out of the first, so
        // a screen can place each colour only once.
        JButton button = getButton(colour);
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        JLabel buttonLabel = new JLabel(label);
        // Ties the label to the button, for accessibility.
        buttonLabel.setLabelFor(button);
        buttonLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        buttonLabel.setFont(HomeGuiController.GUI_FONT);
        box.add(button);
        box.add(buttonLabel);
        return box;
    }

    /**
     * The button of the given colour.
     */
    protected JButton getButton(ButtonColour colour) {
        switch (colour) {
        case BLUE:
            return blueBtn;
        case RED:
            return redBtn;
        case YELLOW:
            return yellowBtn;
        default:
            return greenBtn;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null for a display panel that is not a screen.
     */
    public abstract ScreenType getScreenType();

    /** Called each time the screen is shown. */
    public abstract void showPanel();

    /** Called when the screen is hidden or closed. */
    public abstract void hidePanel();

    protected abstract void onBlueButtonPress();

    protected abstract void onGreenButtonPress();

    protected abstract void onRedButtonPress();

    protected abstract void onYellowButtonPress();
}
