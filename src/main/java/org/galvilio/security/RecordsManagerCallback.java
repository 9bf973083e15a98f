/*
 * A JAAS callback that carries a RecordsManager: the callback handler stores one through the
 * setter, and the requester reads it back.
 */
package org.galvilio.security;

import javax.security.auth.callback.Callback;

import org.galvilio.server.RecordsManager;

public class RecordsManagerCallback implements Callback {
  
  /**
   * Stays null until setRecordsManager is called.
   */
  private RecordsManager recordsManager;
  
  public RecordsManagerCallback() {
    
  }
  
  public void setRecordsManager(RecordsManager recordsManager) {
    this.recordsManager = recordsManager;
  }
  
  public RecordsManager getRecordsManager() {
    return recordsManager;
  }

}
