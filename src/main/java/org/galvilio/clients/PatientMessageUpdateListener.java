package org.galvilio.clients;

/**
 * Implemented by GUI components that wish to be informed of messages (unread count, new messages etc.)
 *
 */
public interface PatientMessageUpdateListener 
{
	public void pmhNotify();
}
