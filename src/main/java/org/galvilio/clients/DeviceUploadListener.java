package org.galvilio.clients;

/**
 * Implemented by code that must react when a device upload finishes.
 */
public interface DeviceUploadListener
{
  /**
   * Called when the data has been uploaded from the device.
   */
  public void deviceUploadCompleted();
}
