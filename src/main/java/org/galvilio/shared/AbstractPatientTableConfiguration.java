/*
 * Holds one persisted table layout per row, linked to a user by userID, with plain getters and
 * setters. The name, column and sort fields carry Accessor and Mutator annotations that name their
 * getter and setter as strings, so renaming a method means changing its annotation too. The
 * columns array is persisted as one serialized value and loaded with the default fetch group.
 */
package org.galvilio.shared;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.swing.SortOrder;

import org.galvilio.shared.fields.AbstractPatientTableConfigFields;
import org.galvilio.shared.fields.AbstractPatientTableConfigUpdateKey;
import org.galvilio.shared.fields.Accessor;
import org.galvilio.shared.fields.Mutator;

/**
 * A practitioner's saved patient table: its name, the column class names and the sort.
 */
@PersistenceCapable(detachable = "true")
public class AbstractPatientTableConfiguration implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The store generates the key by increment, though setID lets a caller overwrite it.
	 */
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	private int userID;

	@AbstractPatientTableConfigUpdateKey(AbstractPatientTableConfigFields.NAME)
	@Accessor("getName")
	@Mutator("setName")
	@Persistent
	private String name;

	/**
	 * Serialized as one value, so changing a single entry means calling setColumns again with an
	 * array. The getter returns the stored array itself, not a copy.
	 */
	@AbstractPatientTableConfigUpdateKey(AbstractPatientTableConfigFields.COLUMNS)
	@Accessor("getColumns")
	@Mutator("setColumns")
	@Persistent(serialized = "true", defaultFetchGroup = "true")
	private String[] columns;

	@AbstractPatientTableConfigUpdateKey(AbstractPatientTableConfigFields.SORT_COLUMN)
	@Accessor("getSortColumn")
	@Mutator("setSortColumn")
	@Persistent
	private int sortColumn;

	/**
	 * Uses Swing's SortOrder type for the sort direction.
	 */
	@AbstractPatientTableConfigUpdateKey(AbstractPatientTableConfigFields.SORT_ORDER)
	@Accessor("getSortOrder")
	@Mutator("setSortOrder")
	@Persistent
	private SortOrder sortOrder;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getColumns() {
		return columns;
	}

	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	public int getSortColumn() {
		return sortColumn;
	}

	public void setSortColumn(int sortColumn) {
		this.sortColumn = sortColumn;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}
}
