/*
 * Defines the column for the FORENAME request values, which are drawn by StringCellRenderer. Its
 * header text and its name are both read from this bundle under the key forename.
 */
package org.galvilio.clients.usertable.displaycolumns;

import org.galvilio.clients.usertable.UserTableColumn;
import org.galvilio.shared.UserTableRequest;

public class ForenameTableColumn extends UserTableColumn{

	private static final long serialVersionUID = 1L;
	private static final String BUNDLE = "org.galvilio.clients.usertable.displaycolumns.resources.ForenameResources";

	public ForenameTableColumn() {
		super(UserTableRequest.RequestColumn.FORENAME, new StringCellRenderer(), BUNDLE);
		setHeaderValue(rb.getString("forename"));
		setName(rb.getString("forename"));
		setType(String.class);
	}

}
