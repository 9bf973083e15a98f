/*
 * Shows String values as they are and formats Integer values as a patient ID with no group. Any
 * other value leaves the text set for the previous cell unchanged.
 */
package org.galvilio.clients.usertable.displaycolumns;

import javax.swing.table.DefaultTableCellRenderer;

import org.galvilio.shared.Group;
import org.galvilio.shared.Utils;

public class IDCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;
	
	public void setValue(Object value) {
		if(value != null) {
			if(value instanceof String) {
				setText((String) value);
			} else if(value instanceof Integer) {
				setText(Utils.formatPatientID((Integer) value, (Group) null));
			}
		}
	}	
}
