/*
 * Renders numeric target values with one decimal place and gives each cell a background chosen by
 * Utils from the value. Selected cells use the default JTable selection colour, and empty cells
 * use white.
 */
package org.galvilio.clients.usertable.displaycolumns;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.galvilio.shared.Utils;

public class BGTargetCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if(c != null && value != null && !isSelected) {
			c.setBackground(Utils.getBGTargetBackgroundColor((Double) value));
		} else {
			if(c != null) {
				if(isSelected) {
					// A new table is created here only to read the default selection background
					// colour.
					JTable t = new JTable();
					c.setBackground(t.getSelectionBackground());
				} else {
					c.setBackground(Color.WHITE);
				}
			}
		}
		return c;
	}

	public void setValue(Object value) {
		if(value != null) {
			Double doubleValue = (Double) value;
			// Rounds to one decimal place using the default locale, for example 7.04 is shown as
			// "7.0".
			setText(String.format("%01.1f", doubleValue));
		} else {
			setText(null);
		}
	}
}
