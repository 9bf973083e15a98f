/*
 * Builds the patient data screen: a four-tab pane of personal, diabetes, blood glucose/insulin and
 * medical sub-panels sits above an OK button that asks the controller to close this screen. All
 * four tabs share this screen's controller and resource bundle. Each time the screen is shown,
 * showPanel fetches the current user from the server as a Patient, makes it the controller's
 * editing user and refreshes every tab while the controller's updating flag is set.
 */
package org.galvilio.clients.home.displaypanels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.shared.Patient;

public class DataPanel extends DisplayPanel {

  private static final long serialVersionUID = 1L;

  private DataPersonalPanel  personalPanel  = null;
  private DataDiabetesPanel  diabetesPanel  = null;
  private DataBGLInsulinPanel bglInsulinPanel = null;
  private DataMedicalPanel    medicalPanel    = null;

  /**
   * Held here so the OK button listener and showPanel can call HomeGuiController methods.
   */
  private HomeGuiController  controller     = null;

  public DataPanel(HomeGuiController controller) {
    super(controller);
    this.controller = controller;

    setOpaque(false);
    setMinimumSize(new Dimension(400, 620));
    setPreferredSize(new Dimension(400, 620));

    // Must run before every getString below, since they all read the inherited resources bundle
    // that this call sets up.
    initResources("DataPanelResources");

    setTitle(resources.getString("frame-title"));

    // All four tabs receive the same bundle, so their labels come from the DataPanelResources
    // keys.
    personalPanel  = new DataPersonalPanel(controller, resources);
    diabetesPanel  = new DataDiabetesPanel(controller, resources);
    bglInsulinPanel = new DataBGLInsulinPanel(controller, resources);
    medicalPanel    = new DataMedicalPanel(controller, resources);

    JTabbedPane tabbedPane = new JTabbedPane();
    tabbedPane.setOpaque(false);
    tabbedPane.setBorder(new EmptyBorder(8, 8, 8, 8));

    tabbedPane.addTab(resources.getString("personal-title"),  personalPanel);
    tabbedPane.addTab(resources.getString("diabetes-title"),  diabetesPanel);
    tabbedPane.addTab(resources.getString("bgl-insulin-title"), bglInsulinPanel);
    tabbedPane.addTab(resources.getString("medical-title"),    medicalPanel);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setOpaque(false);
    JButton button = new JButton(resources.getString("ok"));
    buttonPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
    buttonPanel.add(button);
    // The listener does nothing but ask the controller to close the data screen.
    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        DataPanel.this.controller.closeScreen(ScreenType.SCREEN_DATA);
      }
    });

    setLayout(new BorderLayout());
    add(tabbedPane, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
  }

  @Override
  public ScreenType getScreenType() {
    return ScreenType.SCREEN_DATA;
  }

  /**
   * hidePanel and the coloured-button hooks are left empty, so those presses do nothing on this
   * screen.
   */
  @Override
  public void hidePanel() {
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
  }

  @Override
  public void showPanel() {

    // The flag is raised before the editing user or any tab changes, and lowered only after all
    // four tabs are refreshed.
    controller.setUpdating(true);

    // Get latest details from server and push them to the components
    Patient patient = (Patient) controller.updateUserFromServer(
        controller.getClient().getUser().getId(), Patient.class);

    // The editing user is set before any tab refresh; the personal and diabetes tabs are handed
    // the patient directly, while the other two are only told to update.
    controller.setEditingUser(patient);
    personalPanel.setPatient(patient);
    diabetesPanel.setPatient(patient);
    bglInsulinPanel.update();
    medicalPanel.update();

    controller.setUpdating(false);
  }
}
