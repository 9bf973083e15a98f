package org.galvilio.clients;

/**
 * This interface is used to set reading IDs associated with this listener.
 *
 */
public interface ReadingIDListener extends ReadingListener {

	public void setRequestID(int id);
	
	public int getRequestID();
}
