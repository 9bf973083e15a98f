/*
 * Layout of a patient record's lower area: a left and a right DisplayPanel, with the menu panel in
 * the third column. The fixed display panels are built once in the constructor and registered with
 * the controller. showScreen1 to showScreen4 swap them into the left and right slots and tell the
 * main record panel which detail view to show. setLeftPanel and setRightPanel perform each swap by
 * removing the old component, adding the new one at the same grid cell, then validating and
 * repainting.
 */
package org.galvilio.clients.gp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.galvilio.clients.DisplayPanel;
import org.galvilio.clients.gp.displaypanels.BlankDisplayPanel;
import org.galvilio.clients.gp.displaypanels.ChartDisplayPanel;
import org.galvilio.clients.gp.displaypanels.DiabetesDisplayPanel;
import org.galvilio.clients.gp.displaypanels.InsulinDiagnosisDisplayPanel;
import org.galvilio.clients.gp.displaypanels.MedicalDetailsDisplayPanel;
import org.galvilio.clients.gp.displaypanels.PatientMessagesDisplayPanel;
import org.galvilio.clients.gp.displaypanels.WeightHeightMedsDisplayPanel;
import org.galvilio.shared.Utils;

public class PatientRecordBottomPanel extends JPanel {
    /**
     * Static instance of Logger to allow logging
     */
    private static final Logger logger = Logger.getLogger(PatientRecordBottomPanel.class);
    /**
     * Used to identify uniquely any serialised version of this class.
     */
    private static final long serialVersionUID = 1L;

    private DisplayPanel leftPanel;
    private PatientRecordMenuPanel centrePanel;
    private DisplayPanel rightPanel;
    private InsulinDiagnosisDisplayPanel insulinPanel = null;
    private WeightHeightMedsDisplayPanel weightMedsPanel = null;
    private MedicalDetailsDisplayPanel medicalDetailsPanel = null;
    private DiabetesDisplayPanel diabetesPanel = null;
    /**
     * Built lazily on the first showScreen3.
     */
    private ChartDisplayPanel chartPanel = null;
    private PatientMessagesDisplayPanel patientMessagesDisplayPanel = null;
    private PatientRecordPanel mainPanel;
    private PatientRecordController controller;
    /**
     * Passed to the chart panel when that panel is created.
     */
    private int patientID = -1;

    /**
     * @param patientID id of the patient whose record is shown
     */
    public PatientRecordBottomPanel (PatientRecordPanel mainPanel, PatientRecordController controller, int patientID) {
        super(new GridBagLayout());
        this.controller = controller;
        this.patientID = patientID;

        insulinPanel = new InsulinDiagnosisDisplayPanel(controller);
        weightMedsPanel = new WeightHeightMedsDisplayPanel(controller);
        medicalDetailsPanel = new MedicalDetailsDisplayPanel(controller);
        diabetesPanel = new DiabetesDisplayPanel(controller);
        patientMessagesDisplayPanel = new PatientMessagesDisplayPanel(controller);

        logger.debug("About to add display panels (PatientRecordBottomPanel)");
        // chartPanel is still null at this point; it is registered on its own in showScreen3 when
        // it is created.
        controller.addDisplayPanels(insulinPanel, weightMedsPanel, medicalDetailsPanel, diabetesPanel,
                chartPanel, patientMessagesDisplayPanel);

        this.mainPanel = mainPanel;
        // The menu panel gets a reference back to this panel.
        this.centrePanel = new PatientRecordMenuPanel(this);

        leftPanel = new BlankDisplayPanel();
        rightPanel = new BlankDisplayPanel();
        // Left and right each have weight 0.5, so they split any extra space equally; the menu
        // panel gets no weight.
        add(leftPanel, Utils.getGridBagConstraints(leftPanel, 0, 0, 1, 1, GridBagConstraints.WEST, null, GridBagConstraints.BOTH, 0.5, 0.5));
        add(rightPanel, Utils.getGridBagConstraints(rightPanel, 1, 0, 1, 1, GridBagConstraints.WEST, null, GridBagConstraints.BOTH, 0.5, 0.5));
        add(centrePanel, Utils.getGridBagConstraints(leftPanel, 2, 0, 1, 1, GridBagConstraints.SOUTHEAST));
    }

    /**
     * Our default (first) set of panels
     */
    public void showScreen1 () {
        setLeftPanel(insulinPanel);
        setRightPanel(weightMedsPanel);
        // Screen 1 shows the long details view; the other screens show the short one with their
        // screen number.
        mainPanel.showLongDetails(1);
    }

    /**
     * Our second set of panels
     */
    public void showScreen2 () {
        setLeftPanel(medicalDetailsPanel);
        setRightPanel(diabetesPanel);
        mainPanel.showShortDetails(2);
    }

    public void showScreen3 () {
        // Created once with the patient id and registered with the controller, then reused on
        // later visits.
        if (chartPanel == null) {
            chartPanel = new ChartDisplayPanel(controller, this.patientID);
            controller.addDisplayPanels(chartPanel);
        }
        // Reset on every visit to this screen.
        chartPanel.reset();
        // Takes the right slot out of the layout; the field still refers to the removed panel, and
        // a later setRightPanel removes it again, which AWT treats as doing nothing, then adds the
        // new one.
        remove(rightPanel);
        setLeftPanel(chartPanel);
        mainPanel.showShortDetails(3);
    }

    /**
     * List of Messages received from Patient
     */
    public void showScreen4 () {
        setLeftPanel(patientMessagesDisplayPanel);
        remove(rightPanel);
        mainPanel.showShortDetails(4);
    }

    /**
     * Replaces the left panel with a blank panel
     */
    public void showBlankLeftPanel () {
        setLeftPanel(new BlankDisplayPanel());
    }

    /**
     * Replaces the right panel with a blank panel
     */
    public void showBlankRightPanel () {
        setRightPanel(new BlankDisplayPanel());
    }

    private void setLeftPanel (DisplayPanel panel) {
        remove(leftPanel);
        leftPanel = panel;
        // The same grid cell and weights as in the constructor; validate is needed after the
        // remove and add so the layout is worked out again.
        add(leftPanel, Utils.getGridBagConstraints(panel, 0, 0, 1, 1, GridBagConstraints.WEST, null, GridBagConstraints.BOTH, 0.5, 0.5));
        validate();
        repaint();
    }

    private void setRightPanel (DisplayPanel panel) {
        remove(rightPanel);
        rightPanel = panel;
        // The right slot is re-added with an EAST anchor, where the constructor used WEST.
        add(rightPanel, Utils.getGridBagConstraints(panel, 1, 0, 1, 1, GridBagConstraints.EAST, null, GridBagConstraints.BOTH, 0.5, 0.5));
        validate();
        repaint();
    }

    public void addMainMenuListener (ActionListener al) {
        centrePanel.addMainMenuListener(al);
    }

    /**
     * Resets the record to its first page.
     */
    public void resetToPage1 () {
        // Goes through the menu's patient button, so a reset follows the same path as a user
        // click.
        centrePanel.clickPatientButton();
    }

    public void setChartEnabled (boolean b) {
        centrePanel.setChartEnabled(b);
    }
}
