/*
 * Shows a chart of the logged-in user's readings and keeps it updated only while the screen is
 * shown. showPanel registers the chart with the manager as a device update listener. hidePanel
 * unregisters it and then calls the chart's windowClosing. Without internal frames the panel also
 * gets a yellow back button that returns to the main menu, and the other colour buttons do
 * nothing.
 */
package org.galvilio.clients.home.displaypanels;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

import org.galvilio.clients.chart.MedicalChart;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.clients.home.HomeSettings;

/**
 * The charts of the patient's readings. The chart is redrawn after each device upload while the
 * screen is shown.
 */
public class MedicalReadingsPanel extends DisplayPanel {

    private static final long serialVersionUID = 1L;

    private MedicalChart chart;

    public MedicalReadingsPanel(HomeGuiController controller) {
        super(controller);
        initResources("MedicalReadingsPanelResources");
        setTitle(resources.getString("title"));
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(900, 600));

        // The chart reads the current user's id from the client, so the controller's client must
        // already hold a logged-in user when this panel is built.
        chart = new MedicalChart(true, controller.getClient(), controller.getClient().getUser().getId(),
                new Dimension(860, 480), true);
        add(chart, BorderLayout.CENTER);

        // the full-screen unit has no frame to close, so it gets a button back to the menu
        if (!HomeSettings.INTERNAL_FRAMES) {
            JPanel buttons = new JPanel();
            buttons.setOpaque(false);
            buttons.add(buttonBox(ButtonColour.YELLOW, resources.getString("back")));
            add(buttons, BorderLayout.SOUTH);
        }
    }

    @Override
    public ScreenType getScreenType() {
        return ScreenType.SCREEN_READINGS;
    }

    @Override
    public void showPanel() {
        manager.registerDeviceUpdateListener(chart);
    }

    @Override
    public void hidePanel() {
        manager.unregisterDeviceUpdateListener(chart);
        chart.windowClosing();
    }

    @Override
    protected void onBlueButtonPress() {
    }

    @Override
    protected void onGreenButtonPress() {
    }

    @Override
    protected void onRedButtonPress() {
    }

    @Override
    protected void onYellowButtonPress() {
        // Reached from the back button added above; the screen change is left to the manager,
        // which is expected to call hidePanel on the way out.
        manager.setScreen(ScreenType.SCREEN_MENU);
    }
}
