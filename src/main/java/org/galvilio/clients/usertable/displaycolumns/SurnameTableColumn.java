/*
 * Defines the column for the SURNAME request values, which are drawn by StringCellRenderer. Its
 * header text and its name are both read from this bundle under the key surname.
 */
package org.galvilio.clients.usertable.displaycolumns;

import org.galvilio.clients.usertable.UserTableColumn;
import org.galvilio.shared.UserTableRequest;

public class SurnameTableColumn extends UserTableColumn{

	private static final long serialVersionUID = 1L;
	private static final String BUNDLE = "org.galvilio.clients.usertable.displaycolumns.resources.SurnameResources";

	public SurnameTableColumn() {
		super(UserTableRequest.RequestColumn.SURNAME, new StringCellRenderer(), BUNDLE);
		setHeaderValue(rb.getString("surname"));
		setName(rb.getString("surname"));
		setType(String.class);
	}

}
