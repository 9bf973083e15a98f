package org.galvilio.clients.home.displaypanels;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.MessageType;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.readings.CarbohydrateReading;

/**
 * The screen for entering readings: green uploads the readings of a meter or pump from the SmartPix
 * device, yellow and red open the manual entry of a blood glucose or carbohydrate reading, blue
 * closes the screen.
 */
public class EnterReadingsPanel extends DisplayPanel {

    private static final Logger logger = Logger.getLogger(EnterReadingsPanel.class);

    private static final long serialVersionUID = 1L;

    public EnterReadingsPanel(HomeGuiController controller) {
        super(controller);
        initResources("EnterReadingsPanelResources");
        // The bundle must be present: every text on this screen is read from it.
        setTitle(resources.getString("title"));
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(20, 20, 20, 20));

        JLabel infoLabel = new JLabel(resources.getString("info"));
        infoLabel.setFont(HomeGuiController.GUI_FONT);
        infoLabel.setBorder(new EmptyBorder(0, 0, 20, 0));
        add(infoLabel, BorderLayout.NORTH);

        // One row of four, in the order green, yellow, red, blue.
        JPanel buttons = new JPanel(new GridLayout(1, 4, 20, 0));
        buttons.setOpaque(false);
        buttons.add(buttonBox(ButtonColour.GREEN, resources.getString("smartpix")));
        buttons.add(buttonBox(ButtonColour.YELLOW, resources.getString("blood_glucose")));
        buttons.add(buttonBox(ButtonColour.RED, resources.getString("carbohydrate")));
        buttons.add(buttonBox(ButtonColour.BLUE, resources.getString("close")));
        add(buttons, BorderLayout.CENTER);
    }

    @Override
    public ScreenType getScreenType() {
        return ScreenType.SCREEN_ENTER_READINGS;
    }

    @Override
    public void showPanel() {
    }

    @Override
    public void hidePanel() {
    }

    @Override
    protected void onBlueButtonPress() {
        manager.closeScreen(ScreenType.SCREEN_ENTER_READINGS);
    }

    /**
     * Shows a progress message whose Cancel stops the read, and reads the device on a thread of its
     * own: the read waits for the device's report and for the answer to its result message.
     */
    @Override
    protected void onGreenButtonPress() {
        logger.debug("Starting SmartPix upload");
        // The progress message goes up before the thread starts, so Cancel is available for the
        // whole read.
        manager.showMessageScreen(MessageType.PROGRESS, resources.getString("uploading"), new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                manager.cancelSmartPixRead();
            }
        }, false, "uploading-title");
        // The read runs off the event thread; the screen stays live while it waits for the device.
        new Thread("SmartPix upload") {
            @Override
            public void run() {
                manager.readSmartPix(resources);
            }
        }.start();
    }

    @Override
    protected void onRedButtonPress() {
        // Red opens manual entry of a carbohydrate reading.
        manager.ShowManualReadingScreen(CarbohydrateReading.class);
    }

    @Override
    protected void onYellowButtonPress() {
        // Yellow opens manual entry of a blood glucose reading.
        manager.ShowManualReadingScreen(BloodGlucoseReading.class);
    }
}
