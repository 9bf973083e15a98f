/*
 * Holds one named table layout for a user: an ordered column array and the row sort keys. It
 * converts to and from the AbstractPatientTableConfiguration stored form, in which columns are
 * class names and only one sort column and order are kept. A round trip therefore keeps only the
 * first sort key.
 */
package org.galvilio.clients.usertable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.apache.log4j.Logger;
import org.galvilio.shared.AbstractPatientTableConfiguration;

public class UserTableConfiguration {
	private static final Logger logger = Logger.getLogger(UserTableConfiguration.class);

	private static final long serialVersionUID = 1L;

	/**
	 * The stored-form constructor does not copy this value, so it stays 0 unless setID is called.
	 */
	private int id;
	private int userID;
	private String name = "Configuration";
	private UserTableColumn[] columns;

	/**
	 * Null until set; the stored-form constructor always sets a list, which may be empty.
	 */
	private List<RowSorter.SortKey> sortKeys = null;

	/**
	 * Builds a configuration from its stored form by creating each column from its class name.
	 * Names from the old gp.patienttable package are rewritten to this package. A class that fails
	 * to load is left out.
	 */
	public UserTableConfiguration(AbstractPatientTableConfiguration abstractConfig) {
		this(abstractConfig.getUserID(), abstractConfig.getName());
		
		logger.debug("table config: " + abstractConfig);
		
		UserTableColumn[] columns = new UserTableColumn[abstractConfig.getColumns().length];
		
		for (int i = 0; i < abstractConfig.getColumns().length; i++) {
			String className = abstractConfig.getColumns()[i];
			try {
				if (className.startsWith("org.galvilio.clients.gp.patienttable.displaycolumns")) {
					className = className.replaceAll("gp.patienttable", "usertable");
				}
				Object o = Class.forName(className).newInstance();
				if (o instanceof UserTableColumn) {
					columns[i] = (UserTableColumn) o;
				}
			} catch (ClassNotFoundException e) {
				logger.error("Unhandled ClassNotFoundException. Ignoring.", e);
			} catch (IllegalAccessException e) {
				logger.error("Unhandled IllegalAccessException. Ignoring.", e);
			} catch (InstantiationException e) {
				logger.error("Unhandled InstantiationException. Ignoring.", e);
			}
		}
		// Columns that failed to load are removed, and the sort index moves down by one for each
		// removed column before it. For example, with stored columns A, B, C, sort column 2 and B
		// failing, the index becomes 1, which still points at C.
		List<UserTableColumn> loaded = new ArrayList<UserTableColumn>();
		int sortColumn = abstractConfig.getSortColumn();
		for (int i = 0; i < columns.length; i++) {
			if (columns[i] != null) {
				loaded.add(columns[i]);
			} else if (i < abstractConfig.getSortColumn()) {
				sortColumn--;
			}
		}
		this.setColumns(loaded.toArray(new UserTableColumn[loaded.size()]));
		List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
		// If the index ends up past the loaded columns, for example when every column failed, no
		// sort key is kept and the table stays unsorted.
		if (sortColumn < loaded.size()) {
			sortKeys.add(new RowSorter.SortKey(sortColumn, abstractConfig.getSortOrder()));
		}
		setSortKeys(sortKeys);		
	}
	
	public UserTableConfiguration(int userID, String name) {
		this.setUserID(userID);
		this.setName(name);
	}

	public AbstractPatientTableConfiguration getAbstractRepresentation() {
		AbstractPatientTableConfiguration abstractConfig = new AbstractPatientTableConfiguration();
		
		abstractConfig.setID(getID());
		abstractConfig.setUserID(getUserID());
		abstractConfig.setName(getName());
		// Only the first sort key is stored; with no keys, column 0 ascending is written instead.
		if (sortKeys != null && sortKeys.size() > 0) {
			RowSorter.SortKey first = sortKeys.get(0);
			abstractConfig.setSortColumn(first.getColumn());
			abstractConfig.setSortOrder(first.getSortOrder());
		}
		else {
			abstractConfig.setSortColumn(0);
			abstractConfig.setSortOrder(SortOrder.ASCENDING);
		}
		String[] s = new String[columns.length];
		int i = 0;
		for (UserTableColumn column : columns) {
			// Columns are stored by class name, which the stored-form constructor later
			// instantiates again.
			s[i] = column.getClass().getName();
			i++;
		}
		abstractConfig.setColumns(s);
		
		// TODO Handle sortKeys / multiple sort columns
		return abstractConfig;
	}

	public void setID(int id) {
		this.id = id;
	}
	
	public int getID() {
		return id;
	}
	
	public void setUserID(int userID) {
		this.userID = userID;
	}
	
	public int getUserID() {
		return userID;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setColumns(UserTableColumn[] columns) {
		this.columns = columns;
	}

	public UserTableColumn[] getColumns() {
		return columns;
	}
	
	private void setSortKeys(List<RowSorter.SortKey> sortKeys) {
		this.sortKeys = sortKeys;
	}

	/**
	 * A column outside the array is ignored; otherwise every existing sort key is replaced by this
	 * single one.
	 */
	public void setSortOrder(int column, SortOrder order) {
		if (column < 0 || column >= columns.length) {
			return;
		}
		List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
		sortKeys.add(new RowSorter.SortKey(column, order));
		setSortKeys(sortKeys);
	}

	public List<RowSorter.SortKey> getSortKeys() {
		return sortKeys;
	}

	public String toString() {
		return getName();
	}
}
