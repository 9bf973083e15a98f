package org.galvilio.clients.chart;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;
import org.galvilio.clients.chart.renderer.DateRenderer;

/**
 * Rows are keyed by timestamp; each row is a Vector indexed by column, with index 0 unused because
 * column 0 is rendered straight from the key.
 */
public class MedicalTableModel extends AbstractTableModel {
	private static final Logger logger = Logger.getLogger(MedicalTableModel.class);
	public static final long serialVersionUID = 1;
	
	//each column has a name, class and renderer
	private ArrayList<String> columnName = new ArrayList<String>();
	private ArrayList<Class<?>> columnClass = new ArrayList<Class<?>>();
	private ArrayList<TableCellRenderer> columnRenderer = new ArrayList<TableCellRenderer>();
	
	//data storage
	private ArrayList<Map<Date, ?>> columnData = new ArrayList<Map<Date,?>>();
	/**
	 * A HashMap has no defined order, so row indices follow the key set's iteration order; the row
	 * sorter supplies any visible ordering.
	 */
	private HashMap<Date, Vector<Object>> tableData = new HashMap<Date, Vector<Object>>();
	
	//the name of the definition which owns this model
	private String definitionName = null;
	
	/**
	 * In a medical chart the left-most column of any table is the date.
	 */
	public MedicalTableModel() {
		//the first and only column when we start - we add others as this is a chart
		columnName.add(ChartUtils.getString("dateTime"));
		columnClass.add(Date.class);
		
		//we only need a date renderer for the first column
		columnRenderer.add(new DateRenderer());
	}
	
	
	@Override
	public int getColumnCount() {
		return columnName.size();
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnName.get(columnIndex);
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columnClass.get(columnIndex);
	}
	
	@Override
	public int getRowCount() {
		logger.trace("getRowCount: " + tableData.size());
		return tableData.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		// The key set is copied to an array on every cell read, so each call costs time
		// proportional to the row count.
		Object[] o = tableData.keySet().toArray();
		
		//no data
		if(rowIndex > o.length - 1) { 
			return null;
		}
		
		//if this is the first column then return the date object
		if(columnIndex==0) {
			return o[rowIndex];
		}
		
		//other columns
		try {
			Date d = (Date) o[rowIndex];
			// A row added before later columns existed is shorter than the current column count,
			// so reading those columns can go past the Vector's end; that case is returned as
			// null.
			return tableData.get(d).get(columnIndex);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			return null;
		}
		
	}

	public void addColumn(String name, Class<?> dataClass, TableCellRenderer renderer, Map<Date, ?> data) {
		logger.debug("addColumn: " + name+" :: "+data.size());
		
		// An empty map adds no column at all, so the column count only grows for plotters that
		// have data.
		if(data.size() <=0) {
			logger.debug(" - not adding column (no data)");
			return;
		}
		
		columnName.add(name);
		columnClass.add(dataClass);
		columnRenderer.add(renderer);
		columnData.add(data);
		
		// Column count after adding; the new column's index is currentSize - 1. For example, the
		// date column plus two data columns gives 3, so the value belongs at index 2.
		int currentSize = columnName.size();
		
		//for each date in the map add it to our dateTime vector map 
		//or create the vector map if is doesn't already exist
		for(Map.Entry<Date, ?> entry : data.entrySet()) {
			Date d = entry.getKey();
			Vector<Object> v = tableData.get(d);
			
			//the vector does not already exist - create it with a capacity of the current column count
			if(v==null) {
				v = new Vector<Object>(currentSize);
			}

			//we may have introduced more columns since this set last added a value - 
			//if so adjust the size
			if(v.size() < currentSize) {
				// Pads with nulls up to currentSize so that index currentSize - 1 exists for the
				// insert below.
				v.setSize(currentSize);
			}
			
			//add this value to the correct index
			v.add(currentSize-1, entry.getValue());
			//this may be the first time we've added a value for this date so we might need to add it to the map
			tableData.put(d, v);
		}
		
		// Structure change is fired as well because the column set has grown, not only the rows.
		fireTableDataChanged();
		fireTableStructureChanged();
	}

	
	public void setDefinitionName(String column) {
		definitionName = column;
	}
	
	public String getDefinitionName() {
		return definitionName;
	}
	
	public TableCellRenderer getTableCellRenderer(int row, int column) {
		TableCellRenderer renderer = columnRenderer.get(column);
		if(renderer==null) {
			renderer = new DefaultTableCellRenderer();
		}
		logger.debug("getTableCellRenderer: " + column+" :: "+renderer.getClass().getName());
		return renderer;
	}
	
	/**
	 * Assumes column 0 still holds the DateRenderer set in the constructor; any other renderer
	 * there causes a ClassCastException.
	 */
	public void setComparisonMode(boolean comparisonMode) {
		((DateRenderer)columnRenderer.get(0)).setComparisonMode(comparisonMode);
	}
	
	/**
	 * Returns a row sorter with the default sort (date column, descending)
	 */
	public TableRowSorter<TableModel> getDefaultRowSorter() {
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(this);
		// Re-sorts whenever rows change, so the default descending-date order survives columns
		// added later.
		sorter.setSortsOnUpdates(true);
		ArrayList<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
		sortKeys.add(new RowSorter.SortKey(0, SortOrder.DESCENDING));
		sorter.setSortKeys(sortKeys);
		return sorter;
	}
	
}
