/*
 * Callbacks for server connection state changes and for reports of a newer version name.
 */
package org.galvilio.clients;

public interface ServerConnectionListener {

	public void serverConnectionLost();

	public void serverConnectionConnected();
	
	public void serverConnectionConnecting();
	
	public void serverConnectionFailed();
	
	public void newerVersionAvailable(String newVerName);
	
}
