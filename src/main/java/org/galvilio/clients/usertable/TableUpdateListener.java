package org.galvilio.clients.usertable;

/**
 * Told when a user table needs fresh data; the listener sends the request on and passes the results
 * back to the table.
 */
public interface TableUpdateListener {

	/**
	 * Results go back through the event's table, not through a return value.
	 */
	public void tableUpdate(TableUpdateEvent e);
}
