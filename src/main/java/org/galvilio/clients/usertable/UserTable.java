/*
 * Builds a Swing panel that shows a sortable table of users. Only one row can be selected at a
 * time, and the columns come from a UserTableConfiguration. The panel also has a refresh button
 * and a last-updated time; when configurable it adds a combo of saved configurations and an editor
 * card. The table fetches nothing itself: updateData turns the active configuration's columns into
 * a UserTableRequest and hands it to the registered TableUpdateListeners, and results come back
 * one column at a time through handleData. setConfiguration swaps in a fresh model, column model
 * and row sorter, and the combo, refresh and save actions all end in setConfiguration, updateData
 * or both. The view button reports the selected user's ID to UserSelectionListeners, and saving in
 * the editor sends the whole configuration list to SaveConfigurationListeners.
 */
package org.galvilio.clients.usertable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.ComponentOrientation;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;
import org.galvilio.clients.EventSwitchableJComboBox;
import org.galvilio.clients.GUIController;
import org.galvilio.shared.AbstractPatientTableConfiguration;
import org.galvilio.shared.Patient;
import org.galvilio.shared.User;
import org.galvilio.shared.UserTableRequest;
import org.galvilio.shared.Utils;

/**
 * Display a table listing all users
 * 
 */
public class UserTable extends JPanel implements TableListener {
	private static final long			serialVersionUID	= 1L;
	private static final Logger			logger				= Logger.getLogger(UserTable.class);

	/**
	 * Card names for the CardLayout used in configurable mode: one card holds the table, the other
	 * the configuration editor.
	 */
	private static String				TABLE				= "Table";
	private static String				CONFIG				= "Config";

	private static final String			BUNDLE				= "org.galvilio.clients.usertable.resources.UserTableResources";

	/**
	 * User type sent with every UserTableRequest that updateData builds.
	 */
	private Class<? extends User>		userClass;
	private JTable						table;
	/**
	 * Sorter for the current model; replaced on each setConfiguration and run again in handleData
	 * after each column's data arrives.
	 */
	private TableRowSorter<UserTableModel>	sorter				= null;

	private JPanel						tablePanel			= new JPanel(
																	new BorderLayout());

	private ArrayList<TableUpdateListener> updateListeners = new ArrayList<TableUpdateListener>();
	private ArrayList<UserSelectionListener> userSelectionListeners = new ArrayList<UserSelectionListener>();

	private ArrayList<SaveConfigurationListener> saveConfigListeners = new ArrayList<SaveConfigurationListener>();

	/**
	 * Saved configurations shown in the combo; stays null until setConfigurations is called or the
	 * editor saves one.
	 */
	private ArrayList<UserTableConfiguration> configurations = null;
	private EventSwitchableJComboBox	configurationCombo	= new EventSwitchableJComboBox();
	/**
	 * Created only in configurable mode; null otherwise.
	 */
	private ConfigurationEditor			configEditor		= null;

	private JLabel						lastUpdatedLabel	= null;

	private boolean						configurable		= false;

	/**
	 * Built in the constructor with ID, surname and forename columns sorted ascending on the
	 * first; updateData falls back to it when the combo has no selection.
	 */
	private UserTableConfiguration		defaultConfiguration = null;
	

	/**
	 * Static, so it is shared by every instance and reset from the default locale each time a
	 * UserTable is constructed.
	 */
	public static ComponentOrientation ORIENTATION = null;
	
	private GUIController controller;

	/**
	 * configurable is set first because it chooses the layout: a CardLayout with table and editor
	 * cards, or a plain BorderLayout without the combo or editor. The constructor ends by applying
	 * the default configuration, which installs model and sorter but sends no request.
	 */
	public UserTable(Class<? extends User> userClass, boolean configurable) {
		ORIENTATION = ComponentOrientation.getOrientation(Locale.getDefault());
		this.userClass = userClass;
		setConfigurable(configurable);

		ResourceBundle rb = ResourceBundle.getBundle(BUNDLE);

		table = new JTable();
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setComponentOrientation(ORIENTATION);

		setOpaque(false);
		tablePanel.setOpaque(false);

		// The selected row is resolved to a user ID at click time; with no selection the event
		// carries -1. The event's source is the anonymous listener object, not this panel.
		JButton viewButton = new JButton(rb.getString("view"));
		viewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				UserSelectionEvent e = new UserSelectionEvent(this,
						getSelectedUser());
				fireUserSelectionEvent(e);
			}
		});

		table.getTableHeader().addMouseMotionListener(
				new MouseMotionAdapter() {
				});

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setComponentOrientation(ORIENTATION);

		tablePanel.add(scrollPane, BorderLayout.CENTER);
		tablePanel.add(viewButton, BorderLayout.SOUTH);

		JPanel lastUpdated = new JPanel(new GridBagLayout());
		lastUpdated.setOpaque(false);
		JLabel lastUpdatedTitle = new JLabel(rb.getString("last_updated"));
		lastUpdatedLabel = new JLabel("");
		lastUpdated.add(lastUpdatedTitle, Utils.getGridBagConstraints(
				lastUpdatedTitle, 0, 0, GridBagConstraints.WEST));
		lastUpdated.add(lastUpdatedLabel, Utils.getGridBagConstraints(
				lastUpdatedLabel, 1, 0, 1, 1, GridBagConstraints.WEST,
				new Insets(0, 4, 0, 0)));

		JButton refreshButton = new JButton(rb.getString("refresh"));

		if (isConfigurable()) {

			// The editor must exist before it is added as the CONFIG card below.
			configEditor = initConfigEditor(rb);
			setLayout(new CardLayout());

			JLabel tableLabel = new JLabel(rb.getString("table"));
			JButton configButton = new JButton(rb.getString("edit"));
			configButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Loads the configuration chosen in the combo into the editor and flips to the
					// editor card; the table itself changes only after Save.
					UserTableConfiguration config = (UserTableConfiguration) configurationCombo
							.getSelectedItem();
					configEditor.setConfiguration(config);
					showEditor();
				}
			});

			JPanel tableControls = new JPanel(new GridBagLayout());
			tableControls.setOpaque(false);
			tableControls.setComponentOrientation(ORIENTATION);
			tableControls.add(tableLabel, Utils.getGridBagConstraints(
					tableLabel, 0, 0, GridBagConstraints.CENTER));
			tableControls.add(configurationCombo, Utils.getGridBagConstraints(
					tableLabel, 1, 0, GridBagConstraints.CENTER));
			tableControls.add(configButton, Utils.getGridBagConstraints(
					configButton, 2, 0, 1, 1, GridBagConstraints.CENTER,
					new Insets(5, 5, 5, 5)));

			// Weight 1.0 with horizontal fill lets the last-updated block take the spare width,
			// which pushes refresh to the far end.
			tableControls.add(lastUpdated, Utils.getGridBagConstraints(
					lastUpdated, 3, 0, 1, 1, GridBagConstraints.CENTER,
					new Insets(3, 0, 3, 0), GridBagConstraints.HORIZONTAL, 1.0, 0.0));

			tableControls.add(refreshButton, Utils.getGridBagConstraints(
					refreshButton, 4, 0, 1, 1, GridBagConstraints.EAST,
					new Insets(5, 5, 5, 5)));

			tablePanel.add(tableControls, BorderLayout.NORTH);

			add(tablePanel, TABLE);
			add(configEditor, CONFIG);
		}
		else {
			// In this mode the combo and editor are never added, so showTable and showEditor must
			// not be called.
			setLayout(new BorderLayout());

			JPanel tableControls = new JPanel(new GridBagLayout());

			tableControls.setOpaque(false);
			tableControls.setComponentOrientation(ORIENTATION);
			tableControls.add(lastUpdated, Utils.getGridBagConstraints(
					lastUpdated, 0, 0, 1, 1, GridBagConstraints.CENTER,
					new Insets(3, 0, 3, 0), GridBagConstraints.HORIZONTAL, 1.0, 0.0));
			tableControls.add(refreshButton, Utils.getGridBagConstraints(
					refreshButton, 1, 0, 1, 1, GridBagConstraints.EAST, new Insets(
							5,5,5,5)));

			add(tableControls, BorderLayout.NORTH);
			add(tablePanel, BorderLayout.CENTER);

		}

		configurationCombo.setComponentOrientation(ORIENTATION);
		
		// Fires when the user picks a configuration. setConfiguration turns combo events off
		// around its own setSelectedItem, so this listener does not trigger itself again.
		configurationCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				UserTableConfiguration config = (UserTableConfiguration) configurationCombo
						.getSelectedItem();
				logger.debug("Configuration combo action: " + e.toString());
				setConfiguration(config);
				updateData();
			}
		});

		refreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				logger.debug("Refresh button clicked");
				updateData();
			}
		});

		// The default is built in stored form and then converted, so it goes through the same
		// class-name loading as saved configurations.
		AbstractPatientTableConfiguration tableConfig = new AbstractPatientTableConfiguration();
		tableConfig.setName("Default Table");
		tableConfig
				.setColumns(new String[] {
						"org.galvilio.clients.usertable.displaycolumns.IDTableColumn",
						"org.galvilio.clients.usertable.displaycolumns.SurnameTableColumn",
						"org.galvilio.clients.usertable.displaycolumns.ForenameTableColumn" });
		tableConfig.setID(0);
		tableConfig.setSortColumn(0);
		tableConfig.setSortOrder(SortOrder.ASCENDING);
		defaultConfiguration = new UserTableConfiguration(tableConfig);
		setConfiguration(defaultConfiguration);
	}

	/**
	 * Creates the editor with every column class found by getAvailableColumns and wires its
	 * buttons. Save stores, announces, applies and refreshes; Cancel only returns to the table
	 * card.
	 */
	private ConfigurationEditor initConfigEditor(ResourceBundle rb) {
		TreeSet<UserTableColumn> columns = getAvailableColumns();
		configEditor = new ConfigurationEditor(columns, rb);

		configEditor.addSaveButtonListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logger.debug("Save clicked");
				UserTableConfiguration newConfig = configEditor
						.getConfiguration();
				// Before setConfigurations has been called the list is null, so an empty one is
				// started here.
				if (configurations == null) {
					configurations = new ArrayList<UserTableConfiguration>();
				}
				// contains relies on equals, which UserTableConfiguration does not override. Only
				// the very same object counts as already listed; any other instance is appended
				// and added to the combo.
				if (!configurations.contains(newConfig)) {
					configurations.add(newConfig);
					configurationCombo.addItem(newConfig); // Automatically
															// adds to model
				}
				// Listeners get the whole list rather than just the saved entry, so they can
				// persist every configuration at once. The event source is the anonymous listener.
				fireSaveConfigurationEvent(new SaveConfigurationEvent(this,
						configurations));
				setConfiguration(newConfig);
				showTable();
				updateData();
			}
		});

		configEditor.addCancelButtonListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showTable();
			}
		});
		return configEditor;
	}

	/**
	 * Refreshes the model currently on the table; used by the refresh button, combo changes, saves
	 * and addPatient.
	 */
	public void updateData() {
		updateData((UserTableModel) table.getModel());
	}

	/**
	 * Sends one request covering all columns of the active configuration and returns at once; data
	 * arrives later through handleData. It does nothing when no TableUpdateListener is registered,
	 * or when the combo is empty and there is no default.
	 */
	private void updateData(UserTableModel model) {
		logger.debug("updateData()");
		if (updateListeners == null || updateListeners.size() == 0) {
			logger.debug("Not updating table - no update listeners");
			return;
		}

		UserTableConfiguration config = (UserTableConfiguration) configurationCombo
				.getSelectedItem();

		if (config == null) {
			if (defaultConfiguration == null) {
				return;
			}
			config = defaultConfiguration;
		}

		// Request columns follow the configuration's column order; for example, ID, Surname,
		// Forename gives three RequestColumns in that order.
		UserTableRequest.RequestColumn[] newColumns = new UserTableRequest.RequestColumn[config
				.getColumns().length];
		int i = 0;
		for (UserTableColumn column : config.getColumns()) {
			newColumns[i] = column.getRequestColumn();
			i++;
		}

		// The selected view index is saved before the model is cleared and applied again
		// afterwards.
		int row = table.getSelectedRow();
		model.clear();

		if (row != -1) {
			table.getSelectionModel().setSelectionInterval(row, row);
		}
		UserTableRequest request = new UserTableRequest(newColumns, userClass);
		fireTableUpdateEvent(new TableUpdateEvent(this, request));
		// The time shown is when the request was sent, not when the data arrived.
		long time = System.currentTimeMillis();
		lastUpdatedLabel.setText(Utils.formatDateTime(time));
	}

	/**
	 * The configurations replace the combo's items (quietly: setConfiguration turns its events
	 * back on). The first entry becomes the active one.
	 */
	public void setConfigurations(ArrayList<UserTableConfiguration> configs) {
		configurations = configs;
		configurationCombo.setEventsEnabled(false);
		configurationCombo.removeAllItems();
		for (UserTableConfiguration config : configurations) {
			configurationCombo.addItem(config);
		}
		// With an empty list the current model stays and the combo is left empty, so updateData
		// falls back to the default.
		if (configurations.size() > 0) {
			setConfiguration(configurations.get(0));
		}
	}

	/**
	 * Rebuilds model, column model and sorter from the configuration's columns, so rows held by
	 * the old model are dropped and the table is empty until data is requested again. A null
	 * configuration is ignored.
	 */
	protected void setConfiguration(UserTableConfiguration config) {
		logger.debug("setConfiguration(" + config + ")");
		if (config != null) {
			// Events are switched off so that selecting the item below does not run the combo
			// listener, which would apply the configuration a second time and send a request.
			if (isConfigurable()) {
				configurationCombo.setEventsEnabled(false);
			}

			UserTableModel newModel = new UserTableModel(config.getColumns());
			UserTableColumnModel newColModel = new UserTableColumnModel(config
					.getColumns());
			sorter = new TableRowSorter<UserTableModel>(newModel);
			// Keeps the configured order applied when handleData fills in new column data.
			sorter.setSortsOnUpdates(true);
			List<? extends RowSorter.SortKey> sortKeys = config.getSortKeys();
			if (sortKeys != null) {
				logger.debug("Sort keys:");
				for (RowSorter.SortKey key : sortKeys) {
					logger.debug(" - " + key.getColumn() + " "
							+ key.getSortOrder());
				}
				sorter.setSortKeys(sortKeys);
			}
			// The sorter is installed after the model changes, because the swap clears the sort
			// keys of the installed sorter; so the configured order is kept.
			table.setModel(newModel);

			table.setRowSorter(sorter);

			// The column model is set after the table model so the table uses these column
			// objects, whose model indexes match the new model.
			table.setColumnModel(newColModel);
			sorter.sort();
			if (isConfigurable()) {
				configurationCombo.setSelectedItem(config);
				configurationCombo.setEventsEnabled(true);
			}
		}
	}

	/**
	 * Receives the results for one request column, keyed by Integer, and stores them in that
	 * column of the current model. It is called once per column after updateData sends its
	 * request.
	 */
	@Override
	public void handleData(UserTableRequest.RequestColumn column, LinkedHashMap<Integer, Object> results) {
		int row = table.getSelectedRow();

		((UserTableModel) table.getModel()).setData(results, column);
		// the column's header is no longer marked as updating
		table.getTableHeader().repaint();
		// Sorting after every column arrives keeps rows in order once the sort column's own data
		// lands.
		if (sorter != null) {
			logger.debug("Sorting table");
			sorter.sort();
		}
		// The same view index is selected again; after sorting it may now show a different user.
		if (row != -1) {
			table.getSelectionModel().setSelectionInterval(row, row);
		}
	}

	/**
	 * Reads the ID column (wherever the configuration or the user has put it; the first column if
	 * there is none) of the selected view row and drops its first two characters before parsing.
	 * For example "ID42" gives 42. Returns -1 when nothing is selected or the value is null.
	 */
	private int getSelectedUser() {
		int row = table.getSelectedRow();
		logger.debug("Row " + row + " selected");
		if (row != -1) {
			int idColumn = 0;
			// When more than one column requests the ID, the last one in view order decides.
			for (int i = 0; i < table.getColumnCount(); i++) {
				UserTableColumn column = (UserTableColumn) table.getColumnModel().getColumn(i);
				if (column.getRequestColumn() == UserTableRequest.RequestColumn.ID) {
					idColumn = column.getModelIndex();
				}
			}
			// The view row is converted to a model row because the sorter may have reordered rows.
			Object value = table.getModel().getValueAt(table.convertRowIndexToModel(row), idColumn);
			if (value != null) {
				logger.debug("Selected: " + value.toString());
				int user = Integer.parseInt(((String)value).substring(2));
				logger.debug("User selected: " + user);
				return user;
			}
			logger.error("Selected user was null!");
		}
		return -1;
	}

	public void addUserSelectionListener(UserSelectionListener l) {
		userSelectionListeners.add(l);
	}

	public void removeUserSelectionListener(UserSelectionListener l) {
		userSelectionListeners.remove(l);
	}

	/**
	 * Listeners run in registration order on the calling thread. The lists are ArrayLists, so a
	 * listener added twice is called twice, and remove drops only one copy.
	 */
	private void fireUserSelectionEvent(UserSelectionEvent e) {
		for (UserSelectionListener l : userSelectionListeners) {
			l.userSelected(e);
		}
	}

	public void addTableUpdateListener(TableUpdateListener l) {
		updateListeners.add(l);
	}

	public void removeTableUpdateListener(TableUpdateListener l) {
		updateListeners.remove(l);
	}

	private void fireTableUpdateEvent(TableUpdateEvent e) {
		logger.debug("fireTableUpdateEvent() - " + updateListeners.size()
				+ " listeners");
		for (TableUpdateListener l : updateListeners) {
			l.tableUpdate(e);
		}
	}

	public void addSaveConfigurationListener(SaveConfigurationListener l) {
		saveConfigListeners.add(l);
	}

	public void removeSaveConfigurationListener(SaveConfigurationListener l) {
		saveConfigListeners.remove(l);
	}

	private void fireSaveConfigurationEvent(SaveConfigurationEvent e) {
		for (SaveConfigurationListener l : saveConfigListeners) {
			l.saveConfiguration(e);
		}
	}

	/**
	 * Adds a row for the patient's ID, then reloads every column so the new row is filled by the
	 * handleData calls that follow.
	 */
	public void addPatient(Patient patient) {
		logger.debug("Adding patient " + patient.getId() + " to table");
		((UserTableModel) table.getModel()).addRow(patient.getId());
		updateData();
	}

	/**
	 * Finds column classes by scanning the displaycolumns package. If the package resource
	 * resolves to a directory on disk, that directory is listed; otherwise the method scans the
	 * entries of a JAR file opened by relative name from the working directory. Each class is
	 * created with its no-argument constructor and kept only if it is a UserTableColumn; classes
	 * that fail to load or instantiate are skipped. The TreeSet orders columns by name and keeps
	 * one per name, since compareTo compares names.
	 */
	private TreeSet<UserTableColumn> getAvailableColumns() {
		String packageName = "org.galvilio.clients.usertable.displaycolumns";
		String packageString = packageName.replace('.', '/');
		packageString = "/" + packageString;
		TreeSet<UserTableColumn> foundClasses = new TreeSet<UserTableColumn>();
		URL url = UserTable.class.getResource(packageString);
		File file = null;
		try {
			// URL paths escape characters such as spaces, so the path is decoded before it is used
			// as a file name.
			file = new File(URLDecoder.decode(url.getFile(), "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			logger.debug("Caught and ignored UnsupportedEncodingException", ex);
		}
		if (file != null && file.exists()) {
			// Try to find all UserTableColumn classes in the package
			String[] files = file.list();
			for (int i = 0; i < files.length; i++) {
				// we are only interested in .class files
				if (files[i].endsWith(".class")) {
					// removes the .class extension
					String classname = files[i].substring(0,
							files[i].length() - 6);
					try {
						Object instance = Class.forName(
								packageName + "." + classname).newInstance();
						if (instance instanceof UserTableColumn) {
							foundClasses.add((UserTableColumn) instance);
						}
					} catch (ClassNotFoundException ex) {
						logger.debug("Caught and ignored ClassNotFoundException",
								ex);
					} catch (InstantiationException ex) {
						logger.debug("Caught and ignored InstantiationException",
								ex);
					} catch (IllegalAccessException ex) {
						logger.debug("Caught and ignored IllegalAccessException",
								ex);
					}
				}
			}
		} else { // Not a directory - try to get from the JAR
			file = new File("axont4-gp.jar");
			// JAR entry names have no leading slash, so it is removed before prefix matching.
			packageString = packageString.substring(1);
			try {
				JarFile jar = new JarFile(file);
				for (Enumeration<JarEntry> e = jar.entries(); e
						.hasMoreElements();) {
					JarEntry entry = e.nextElement();
					// Entries no longer than the prefix, such as the package directory itself, are
					// skipped; this also keeps the substring below within range.
					if (entry.getName().length() <= packageString.length()) {
						continue;
					}
					if (entry.getName().substring(0, packageString.length())
							.equals(packageString)
							&& entry.getName().endsWith(".class")) {
						// Turns an entry path into a class name, so
						// ".../displaycolumns/IDTableColumn.class" becomes
						// "...displaycolumns.IDTableColumn".
						String s = entry.getName().replaceAll("/", ".");
						s = s.replace(".class", "");
						try {
							Object instance = Class.forName(s).newInstance();
							if (instance instanceof UserTableColumn) {
								foundClasses.add((UserTableColumn) instance);
							}
						} catch (ClassNotFoundException ex) {
							logger.debug("Caught and ignored ClassNotFoundException",
									ex);
						} catch (InstantiationException ex) {
							logger.debug("Caught and ignored InstantiationException",
									ex);
						} catch (IllegalAccessException ex) {
							logger.debug("Caught and ignored IllegalAccessException",
									ex);
						}
					}
				}
			} catch (IOException ex) {
				logger.debug("Caught IOException", ex);
			}

		}
		return foundClasses;
	}

	/**
	 * Both card methods cast the layout to CardLayout, so they work only in configurable mode.
	 */
	private void showTable() {
		CardLayout cl = (CardLayout) getLayout();
		cl.show(this, TABLE);
	}

	private void showEditor() {
		CardLayout cl = (CardLayout) getLayout();
		cl.show(this, CONFIG);
	}

	public boolean isConfigurable() {
		return configurable;
	}

	private void setConfigurable(boolean configurable) {
		this.configurable = configurable;
	}

}
