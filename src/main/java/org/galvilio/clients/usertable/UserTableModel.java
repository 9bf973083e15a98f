/*
 * Supplies a read-only JTable model whose columns come from a fixed UserTableColumn array and
 * whose rows live in an insertion-ordered map from row key to a cell array. Column values arrive
 * one request column at a time: the request-column setData creates the rows on its first call,
 * fills every matching column, then clears that column's updating flag. clear marks all columns as
 * updating and blanks every row while keeping its key. Every change ends with fireTableDataChanged
 * so the view redraws.
 */
package org.galvilio.clients.usertable;

import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.galvilio.shared.Group;
import org.galvilio.shared.UserTableRequest;
import org.galvilio.shared.Utils;

public class UserTableModel extends DefaultTableModel {
	private static final Logger logger = Logger.getLogger(UserTableModel.class);
	private static final long serialVersionUID = 1L;
	private UserTableColumn[] columns;
	/**
	 * Null until data is supplied, and every reader checks for this; each row array holds one slot
	 * per entry in columns.
	 */
	private LinkedHashMap<Integer, Object[]> data;
		
	public UserTableModel(UserTableColumn[] columns) {
		this.columns = columns;
		fireTableDataChanged();
	}

	public synchronized void setData(LinkedHashMap<Integer, Object[]> data) {
		this.data = data;
		fireTableDataChanged();
	}
	
	/**
	 * Copies each value into its row; a missing row is created only for column 0, and the new
	 * row's first cell is filled from its key rather than from columnData.
	 */
	private void setData(HashMap<Integer, Object> columnData, int columnIndex) {
		// Check column index is valid
		if(columnIndex < 0 || columnIndex > this.columns.length) {
			throw new IllegalArgumentException();
		}
		
		for(Integer rowIndex : columnData.keySet()) {
			Object[] rowData = data.get(rowIndex);
			
			if(rowData != null) {
				rowData[columnIndex] = columnData.get(rowIndex);
			} else {
				if(columnIndex == 0) {
					addRow(rowIndex);
				} else {
					logger.error("Tried to populate a cell without a column: " + columnIndex + " Row: " + rowIndex);
					throw new IllegalArgumentException();
				}
			}
		}
		fireTableDataChanged();
	}
	

	/**
	 * Existing row keys keep their position because put on a key already in a LinkedHashMap does
	 * not change the order.
	 */
	public synchronized void clear() {
		for(UserTableColumn column : this.columns) {
			column.setUpdating(true);
		}
		
		if(data != null) {
			for(int i : data.keySet()) {
				data.put(i, new Object[columns.length]);
			}
		}
		fireTableDataChanged();		
	}
	
	/**
	 * Rows are created only when data is still null, so any later key that is not already present
	 * must arrive through column 0 or an exception is thrown.
	 */
	public synchronized void setData(LinkedHashMap<Integer, Object> columnData, UserTableRequest.RequestColumn requestColumn) {
		// Add the rows
		if(data == null) {
			data = new LinkedHashMap<Integer, Object[]>();
			for(Integer rowIndex : columnData.keySet()) {
				data.put(rowIndex, new Object[columns.length]);
			}			
		}

		for(int i = 0; i < columns.length; i++) {
			if(columns[i].getRequestColumn() == requestColumn) {
				setData(columnData, i); 
				columns[i].setUpdating(false);
			}
		}
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public int getRowCount() {
		if(data != null) {
			return data.keySet().size();
		} else {
			return 0;
		}
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		return columns[columnIndex].getName();
	}
	
	@Override
	public Class getColumnClass(int columnIndex) {
		return columns[columnIndex].getType();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if(data != null) {
			// Maps a view position to a row key through insertion order, for example keys 17, 4, 9
			// with rowIndex 1 give key 4.
			int key = (Integer)data.keySet().toArray()[rowIndex]; 
			return data.get(key)[columnIndex];
		} else {
			return null;
		}
	}
	
	private void addRow(int rowIndex, Object[] row) {
		data.put(rowIndex, row);
		fireTableDataChanged();
	}
	
	/**
	 * The new row's first cell holds the formatted ID built from rowIndex, and its other cells
	 * stay null until they are filled.
	 */
	public Object[] addRow(int rowIndex) {
		Object[] row = new Object[getColumnCount()];
		row[0] = Utils.formatPatientID(rowIndex, (Group) null);
		addRow(rowIndex, row);
		return row;
	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}
}
