package org.galvilio.clients;

/**
 * Interface to indicate that an object can have a
 * state that allows it to be edited.
 *
 */
public interface EditableComponent
{
  /**
   * @return whether or not the component can be edited
   */
 public boolean isEditable();

}
