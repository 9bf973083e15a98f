/*
 * Builds a column model from an array and gives each column the model index of its array position,
 * so view column i first reads model column i.
 */
package org.galvilio.clients.usertable;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class UserTableColumnModel extends DefaultTableColumnModel {
	private static final long serialVersionUID = 1L;

	public UserTableColumnModel(UserTableColumn[] columns) {
		super();
		int index = 0;
		for (UserTableColumn column : columns) {
			addColumn(column);
			column.setModelIndex(index);
			index++;
		}
	}

	public TableColumn getColumn(int columnIndex) {
		return super.getColumn(columnIndex);
	}
}
