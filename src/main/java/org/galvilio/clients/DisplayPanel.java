package org.galvilio.clients;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.gp.PatientRecordController;
import org.galvilio.shared.Patient;

/**
 * Abstract class that knows what to do with some patient objects passed
 * into it.
 *
 */
public abstract class DisplayPanel extends JPanel
{
  private static final Logger logger = Logger.getLogger(DisplayPanel.class);

  private static final long serialVersionUID = 1L;
  protected PatientRecordController controller = null;
  protected boolean editable;
  
  protected ResourceBundle resources = null;

  public DisplayPanel(LayoutManager layoutManager, PatientRecordController controller)
  {
    super(layoutManager);
    this.controller = controller;
    this.setOpaque(false);
    // Every display panel gets a minimum size of 350x250 and a 10-pixel empty margin on each side.
    setMinimumSize(new Dimension(350, 250));
    setBorder(new EmptyBorder(10, 10, 10, 10));
  }
  
  protected void initResources(String resourceName)
  {
    try
    {
      // If the bundle is missing, resources stays null and subclasses must check for that before
      // using it.
      resources = ResourceBundle.getBundle(resourceName, Locale.getDefault());
    }
    catch(MissingResourceException mre)
    {
      logger.debug("Missing resource: " + mre.getMessage());
    }
  }

  /**
   * Get the controller for this panel.
   * @return
   */
  protected PatientRecordController getController()
  {
    return this.controller;
  }

  /**
   * Get the patient who is being worked with by this panel
   *
   * @return
   */
  protected Patient getPatient()
  {
    // Throws NullPointerException when the panel was built with no controller.
    return this.controller.getPatient();
  }

  /**
   * Set the patient who this panel is working on.
   *
   * @param patient
   */
  public abstract void setPatient(Patient patient);

  /**
   * Sets whether the information in the panel can be modified.
   * Implementations must respect this.
   *
   * @param editable
   */
  public void setEditable(boolean editable)
  {
    // Only records the flag; subclasses have to enforce it themselves.
    this.editable = editable;
  }

  public boolean isEditable()
  {
    return this.editable;
  }
}
