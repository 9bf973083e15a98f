/*
 * Defines the column for the ID request values, which are drawn by IDCellRenderer, with String as
 * its declared type. Its header text and its name both come from the key id.
 */
package org.galvilio.clients.usertable.displaycolumns;

import org.galvilio.clients.usertable.UserTableColumn;
import org.galvilio.shared.UserTableRequest;

public class IDTableColumn extends UserTableColumn{

	private static final long serialVersionUID = 1L;
	private static final String BUNDLE = "org.galvilio.clients.usertable.displaycolumns.resources.IDResources";

	public IDTableColumn() {
		super(UserTableRequest.RequestColumn.ID, new IDCellRenderer(), BUNDLE);
		setHeaderValue(rb.getString("id"));
		setName(rb.getString("id"));
		setType(String.class);
	}

}
