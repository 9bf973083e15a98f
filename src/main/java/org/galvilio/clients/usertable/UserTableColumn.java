/*
 * Defines a Swing table column tied to one UserTableRequest.RequestColumn. Each column has its own
 * resource bundle, a display name, a value type and a header renderer that can show an updating
 * state. Columns are compared and tested for equality by name, so sorted collections order them
 * alphabetically and treat two columns with the same name as one.
 */
package org.galvilio.clients.usertable;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;
import org.galvilio.shared.UserTableRequest;

public class UserTableColumn extends TableColumn implements
		Comparable<UserTableColumn> {
	private static final Logger logger = Logger
			.getLogger(UserTableColumn.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null when the named bundle cannot be found; loadResources only prints a message.
	 */
	protected ResourceBundle rb;

	/**
	 * Set only by the name-taking constructor or by setName; the other constructors leave it null
	 * while the header shows "H".
	 */
	private String name;
	private Class type;
	private UserTableRequest.RequestColumn requestColumn;
	/**
	 * Kept so that setUpdating can reach the renderer after construction.
	 */
	private UserTableHeaderRenderer headerRenderer;

	/**
	 * This constructor uses a default cell renderer and a new header renderer.
	 */
	public UserTableColumn(UserTableRequest.RequestColumn requestColumn, String rbName) {
		super();
		this.requestColumn = requestColumn;
		loadResources(rbName);
		setCellRenderer(new DefaultTableCellRenderer());
		headerRenderer = new UserTableHeaderRenderer();
		setHeaderRenderer(headerRenderer);
		setHeaderValue("H");
	}

	/**
	 * Same as the first constructor, except the caller supplies the cell renderer.
	 */
	public UserTableColumn(UserTableRequest.RequestColumn requestColumn, TableCellRenderer cellRenderer, String rbName) {
		super();
		this.requestColumn = requestColumn;
		loadResources(rbName);
		setCellRenderer(cellRenderer);
		headerRenderer = new UserTableHeaderRenderer();
		setHeaderRenderer(headerRenderer);
		setHeaderValue("H");
	}
	
	/**
	 * Only this constructor sets name and type, and it uses the name as the header value.
	 */
	public UserTableColumn(UserTableRequest.RequestColumn requestColumn, String name, Class type,
			TableCellRenderer cellRenderer, String rbName) {
		super();
		this.requestColumn = requestColumn;
		loadResources(rbName);
		this.setName(name);
		this.setHeaderValue(name);
		this.setType(type);
		this.setCellRenderer(cellRenderer);
		headerRenderer = new UserTableHeaderRenderer();
		this.setHeaderRenderer(headerRenderer);
	}

	private void loadResources(String rbName) {
		try {
			rb = ResourceBundle.getBundle(rbName);
		} catch (MissingResourceException e) {
			System.out.println("Missing resources: " + rbName);
		}
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Class getType() {
		return type;
	}

	public void setType(Class type) {
		this.type = type;
	}

	public UserTableRequest.RequestColumn getRequestColumn() {
		return requestColumn;
	}
	
	public String toString() {
		return this.getName();
	}
	
	public boolean equals(Object o) {
		return (o instanceof UserTableColumn && ((UserTableColumn)o).getName().equals(this.getName()));
	}

	/**
	 * Only changes the renderer's state; the header shows it the next time it is repainted.
	 */
	public void setUpdating(boolean updating) {
		logger.debug("Column " + name + " updating: " + updating);
		this.headerRenderer.setUpdating(updating);
	}

	@Override
	public int compareTo(UserTableColumn o) {
		// Orders by String order of the names, so "Forename" sorts before "Surname"; a null
		// argument gives -1.
		if (o != null) {
			return name.compareTo(o.getName());
		}
		return -1;
	}
}
