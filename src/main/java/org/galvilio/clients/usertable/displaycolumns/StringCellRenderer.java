/*
 * Draws String cells in the look-and-feel table colours and shows any other value as blank. The
 * exact value "########" is drawn blank on a light grey background. Selection colours are applied
 * last, so they override both the normal and the grey background.
 */
package org.galvilio.clients.usertable.displaycolumns;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class StringCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		setForeground(UIManager.getColor("Table.foreground"));
		setBackground(UIManager.getColor("Table.background"));

		// The renderer is reused for every cell, so the text is reset first to stop the previous
		// cell's text from showing under a non-String value.
		setText("");
		if(value instanceof String) {
			String stringValue = (String) value;
			if(stringValue.equals("########")) {
				setText("");
				this.setBackground(Color.LIGHT_GRAY);
			} else {
				this.setText(stringValue);
			}
		}

		if(isSelected) {
			setForeground(UIManager.getColor("Table.selectionForeground"));
			setBackground(UIManager.getColor("Table.selectionBackground"));
		}

		return this;
	}
}
