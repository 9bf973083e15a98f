package org.galvilio.clients.usertable;

/**
 * Told when a user is chosen in a user table.
 */
public interface UserSelectionListener {

	/**
	 * May receive id -1, meaning that no row is selected.
	 */
	public void userSelected(UserSelectionEvent e);
}
