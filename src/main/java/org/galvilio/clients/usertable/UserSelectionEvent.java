package org.galvilio.clients.usertable;

import java.util.EventObject;

/**
 * A user chosen in a table; the id is -1 when no row was selected.
 */
public class UserSelectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int userID;

	public UserSelectionEvent(Object source, int userID) {
		super(source);
		// Callers must check for -1 before using the id to find a user.
		this.userID = userID;
	}

	public int getUserID() {
		return userID;
	}
}
