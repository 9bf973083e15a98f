/*
 * Defines the column for the BGL_TARGET request values, which are drawn by BGTargetCellRenderer.
 * Its header text and its name are both read from this bundle under the key blood_glucose_target.
 */
package org.galvilio.clients.usertable.displaycolumns;

import org.galvilio.clients.usertable.UserTableColumn;
import org.galvilio.shared.UserTableRequest;

public class BGTargetTableColumn extends UserTableColumn{

	private static final long serialVersionUID = 1L;
	private static final String BUNDLE = "org.galvilio.clients.usertable.displaycolumns.resources.BGTargetResources";

	public BGTargetTableColumn() {
		super(UserTableRequest.RequestColumn.BGL_TARGET, new BGTargetCellRenderer(), BUNDLE);
		setHeaderValue(rb.getString("blood_glucose_target"));
		setName(rb.getString("blood_glucose_target"));
		setType(Integer.class);
	}

}
