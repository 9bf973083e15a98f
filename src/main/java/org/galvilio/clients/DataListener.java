package org.galvilio.clients;

import java.io.Serializable;
import java.util.ArrayList;

import org.galvilio.shared.Persistable;

/**
 * Used for when we have sent off a data request to the server
 * and want to listen back for the data. The operation is
 * asynchronous!
 *
 */
public abstract class DataListener
{
  /**
   * If the data we are expecting is in the form of a list
   * of objects, then this is for you!
   *
   * @param objects - the objects coming back from the server.
   */
  public void handleData(ArrayList<Persistable> objects)
  {

  }

  /**
   * If the data we are expecting is in the form of one object
   * then this method is what it all comes down to.
   *
   * @param object - one object coming back from the server.
   */
  public void handleData(Serializable object)
  {

  }
}
