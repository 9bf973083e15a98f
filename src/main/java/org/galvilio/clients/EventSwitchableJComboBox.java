/*
 * A combo box that drops its action and item-change events while a flag is off, so code can change
 * items or the selection without triggering listeners.
 */
package org.galvilio.clients;

import java.awt.event.ItemEvent;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

import org.apache.log4j.Logger;

/**
 * A combo box subclass which can turn off its events.
 */
public class EventSwitchableJComboBox extends JComboBox
{
  private static final Logger logger = Logger.getLogger(EventSwitchableJComboBox.class);

  private static final long serialVersionUID = 1L;
  /**
   * Off by default, so a new box fires no events until setEventsEnabled(true) is called.
   */
  private boolean eventsEnabled = false;

  public EventSwitchableJComboBox()
  {
    super();
  }
  
  public EventSwitchableJComboBox(ComboBoxModel model)
  {
    super(model);
  }
  
  public EventSwitchableJComboBox(final Object[] items)
  {
    super(items);
  }

  public EventSwitchableJComboBox(Vector<?> items)
  {
    super(items);
  }
  
  @SuppressWarnings("synthetic-access")
  public void setEventsEnabled(boolean enabled)
  {
    logger.trace("EventSwitchableJComboBox.eventsEnabled(" + enabled + ")");
    this.eventsEnabled = enabled;
  }

  /**
   * @return whether events of the combo box are enabled
   */
  public boolean isEventsEnabled()
  {
    return this.eventsEnabled;
  }

  @Override
  protected void fireActionEvent()
  {
    // With events off the event is discarded, not queued, so listeners never learn of a change
    // made in the meantime.
    if (isEventsEnabled()) super.fireActionEvent();
  }

  @Override
  protected void fireItemStateChanged(ItemEvent e)
  {
    if (isEventsEnabled()) super.fireItemStateChanged(e);
  }

}
