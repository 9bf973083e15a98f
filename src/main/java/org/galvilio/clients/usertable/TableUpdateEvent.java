package org.galvilio.clients.usertable;

import java.util.EventObject;

import org.galvilio.shared.UserTableRequest;

/**
 * A user table asks for the data described by its request.
 */
public class TableUpdateEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private UserTableRequest request;

	public TableUpdateEvent(UserTable table, UserTableRequest request) {
		// Taking a UserTable as the source is what keeps the cast in getTable from failing.
		super(table);
		this.request = request;
	}

	public UserTableRequest getTableRequest() {
		return request;
	}

	/**
	 * @return the table that wants the data, which also takes the results
	 */
	public UserTable getTable() {
		return (UserTable) getSource();
	}
}
