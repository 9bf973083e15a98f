/*
 * Renders each column header as a centred label that copies the table header's colours and font
 * and shows the header value as both its text and its tooltip. Its background turns red whenever
 * the updating flag was set through setUpdating, and the flag is read on every render call.
 */
package org.galvilio.clients.usertable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class UserTableHeaderRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;
	private boolean updating = false;

	public void setUpdating(boolean b) {
		updating = b;	
	}

	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column)
	{
		// Inherit the colors and font from the header component
		if(table != null) {
			JTableHeader header = table.getTableHeader();
			if (header != null) {
				setForeground(header.getForeground());
				setBackground(header.getBackground());
				setFont(header.getFont());
			}
		}

		// Set the text
		setText((String)value);

		setToolTipText((String)value);

		// Set the border
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));

		setHorizontalAlignment(SwingConstants.CENTER);

		// Tested after the header colours are copied, so red replaces the inherited background
		// instead of being overwritten by it.
		if(updating) {
			this.setBackground(Color.RED);
		}

		return this;
	}
}
