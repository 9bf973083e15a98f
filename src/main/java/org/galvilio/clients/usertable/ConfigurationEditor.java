/*
 * A form for building a UserTableConfiguration. setConfiguration loads a configuration's name,
 * columns and first sort key into the fields. The add and remove buttons move columns into and out
 * of the chosen list, and getConfiguration builds the result from the fields. updateSortColumns
 * keeps the sort column choices equal to the chosen columns after every change. Save and cancel do
 * nothing here: callers attach listeners through the two add methods and read getConfiguration
 * themselves.
 */
package org.galvilio.clients.usertable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.apache.log4j.Logger;
import org.galvilio.shared.Utils;

/**
 * Edits a user table configuration: its name, its columns (chosen from the available ones, in
 * order) and the column it is sorted by. Saving under the name being edited changes that
 * configuration; saving under a new name makes a new one.
 */
public class ConfigurationEditor extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ConfigurationEditor.class);

	/**
	 * The configuration opened by setConfiguration. It is null until one is opened or after null
	 * is passed, and then getConfiguration always builds a new configuration.
	 */
	private UserTableConfiguration configuration = null;

	private JTextField nameField = new JTextField(20);
	private JList availableList;
	private DefaultListModel chosenModel = new DefaultListModel();
	private JList chosenList = new JList(chosenModel);
	private JComboBox sortColumnCombo = new JComboBox();
	private JComboBox sortOrderCombo;
	private JButton saveButton;
	private JButton cancelButton;

	public ConfigurationEditor(TreeSet<UserTableColumn> columns, ResourceBundle rb) {
		super(new GridBagLayout());
		setOpaque(false);

		// The available list shows the set in its sorted order and is never changed afterwards, so
		// a chosen column also stays on offer.
		availableList = new JList(columns.toArray());
		sortOrderCombo = new JComboBox(new String[] { rb.getString("ascending"), rb.getString("descending") });

		JButton addButton = new JButton(rb.getString("add"));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// contains compares with equals, so a column already chosen is not added twice;
				// new columns go to the end in the order the list returns them.
				for (Object column : availableList.getSelectedValues()) {
					if (!chosenModel.contains(column)) {
						chosenModel.addElement(column);
					}
				}
				// The sort choices are rebuilt after every change so they always match the chosen
				// list.
				updateSortColumns();
			}
		});

		JButton removeButton = new JButton(rb.getString("remove"));
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The first column holds the user id the table reads on selection, so it stays.
				int[] rows = chosenList.getSelectedIndices();
				// Walking from the last selected index keeps the earlier indices valid. For
				// example, a selection of {0, 2, 3} removes 3, then 2, and keeps 0.
				for (int i = rows.length - 1; i >= 0; i--) {
					if (rows[i] > 0) {
						chosenModel.remove(rows[i]);
					}
				}
				updateSortColumns();
			}
		});

		saveButton = new JButton(rb.getString("save"));
		cancelButton = new JButton(rb.getString("cancel"));

		JLabel nameLabel = new JLabel(rb.getString("name"));
		JLabel availableLabel = new JLabel(rb.getString("available_columns"));
		JLabel chosenLabel = new JLabel(rb.getString("chosen_columns"));
		JLabel sortLabel = new JLabel(rb.getString("sort_column"));
		JScrollPane availableSP = new JScrollPane(availableList);
		JScrollPane chosenSP = new JScrollPane(chosenList);
		// fixed sizes, so the layout stays put while columns are moved across
		availableSP.setPreferredSize(new Dimension(220, 250));
		chosenSP.setPreferredSize(new Dimension(220, 250));
		Insets insets = new Insets(4, 4, 4, 4);

		JPanel addRemove = new JPanel(new GridBagLayout());
		addRemove.setOpaque(false);
		addRemove.add(addButton, Utils.getGridBagConstraints(addButton, 0, 0, 1, 1, GridBagConstraints.CENTER, insets, GridBagConstraints.HORIZONTAL, 0, 0));
		addRemove.add(removeButton, Utils.getGridBagConstraints(removeButton, 0, 1, 1, 1, GridBagConstraints.CENTER, insets, GridBagConstraints.HORIZONTAL, 0, 0));

		JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		buttons.add(saveButton);
		buttons.add(cancelButton);

		add(nameLabel, Utils.getGridBagConstraints(nameLabel, 0, 0, 1, 1, GridBagConstraints.EAST, insets));
		add(nameField, Utils.getGridBagConstraints(nameField, 1, 0, 2, 1, GridBagConstraints.WEST, insets));
		add(availableLabel, Utils.getGridBagConstraints(availableLabel, 0, 1, 1, 1, GridBagConstraints.WEST, insets));
		add(chosenLabel, Utils.getGridBagConstraints(chosenLabel, 2, 1, 1, 1, GridBagConstraints.WEST, insets));
		add(availableSP, Utils.getGridBagConstraints(availableSP, 0, 2, 1, 1, GridBagConstraints.CENTER, insets, GridBagConstraints.BOTH, 0.5, 1.0));
		add(addRemove, Utils.getGridBagConstraints(addRemove, 1, 2, 1, 1, GridBagConstraints.CENTER, insets));
		add(chosenSP, Utils.getGridBagConstraints(chosenSP, 2, 2, 1, 1, GridBagConstraints.CENTER, insets, GridBagConstraints.BOTH, 0.5, 1.0));
		add(sortLabel, Utils.getGridBagConstraints(sortLabel, 0, 3, 1, 1, GridBagConstraints.EAST, insets));
		add(sortColumnCombo, Utils.getGridBagConstraints(sortColumnCombo, 1, 3, 1, 1, GridBagConstraints.WEST, insets));
		add(sortOrderCombo, Utils.getGridBagConstraints(sortOrderCombo, 2, 3, 1, 1, GridBagConstraints.WEST, insets));
		add(buttons, Utils.getGridBagConstraints(buttons, 0, 4, 3, 1, GridBagConstraints.EAST, insets));
	}

	/**
	 * Shows the given configuration for editing.
	 */
	public void setConfiguration(UserTableConfiguration config) {
		logger.debug("Editing configuration " + config);
		configuration = config;
		// The old columns are cleared before loading, and null entries in the configuration's
		// columns are skipped.
		chosenModel.clear();
		nameField.setText(config == null ? "" : config.getName());
		if (config != null && config.getColumns() != null) {
			for (UserTableColumn column : config.getColumns()) {
				if (column != null) {
					chosenModel.addElement(column);
				}
			}
		}
		// The sort choices are rebuilt before the sort key is applied, so the key's index refers
		// to the new column list.
		updateSortColumns();
		List<? extends RowSorter.SortKey> keys = config == null ? null : config.getSortKeys();
		// Only the first sort key is used. With none, the sort column keeps whatever index
		// updateSortColumns kept, and the order combo keeps its last value.
		if (keys != null && keys.size() > 0) {
			RowSorter.SortKey key = keys.get(0);
			// A key column beyond the chosen columns leaves the column selection as it was, but
			// the order is still applied.
			if (key.getColumn() < sortColumnCombo.getItemCount()) {
				sortColumnCombo.setSelectedIndex(key.getColumn());
			}
			sortOrderCombo.setSelectedIndex(key.getSortOrder() == SortOrder.DESCENDING ? 1 : 0);
		}
	}

	/**
	 * The configuration as edited. Under the name it was opened with, the edited configuration
	 * itself is changed and returned; under another name a new configuration (no user id yet) is
	 * returned. Each column is a new instance, so no column belongs to two tables.
	 */
	public UserTableConfiguration getConfiguration() {
		String name = nameField.getText().trim();
		UserTableConfiguration config = configuration;
		// Names are compared after trimming. Renaming an opened configuration, say from "A" to
		// "B", leaves it untouched and returns a new one with id -1.
		if (config == null || !config.getName().equals(name)) {
			config = new UserTableConfiguration(-1, name);
		}
		UserTableColumn[] columns = new UserTableColumn[chosenModel.size()];
		for (int i = 0; i < columns.length; i++) {
			try {
				// Each column is rebuilt through its class's no-argument constructor. If that
				// fails, the error is logged and the slot stays null in the array passed to
				// setColumns.
				columns[i] = (UserTableColumn) chosenModel.get(i).getClass().getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				logger.error("Could not create column " + chosenModel.get(i), e);
			}
		}
		config.setColumns(columns);
		// Math.max turns "nothing selected" (-1), as with an empty chosen list, into column 0.
		// Order index 1 means descending and any other index ascending.
		config.setSortOrder(Math.max(0, sortColumnCombo.getSelectedIndex()),
				sortOrderCombo.getSelectedIndex() == 1 ? SortOrder.DESCENDING : SortOrder.ASCENDING);
		return config;
	}

	private void updateSortColumns() {
		// The old index is read before the items are removed. It is restored only if it still
		// fits, so with index 4 selected and three columns left, the combo keeps the default
		// selection from the rebuild.
		int selected = sortColumnCombo.getSelectedIndex();
		sortColumnCombo.removeAllItems();
		for (int i = 0; i < chosenModel.size(); i++) {
			sortColumnCombo.addItem(chosenModel.get(i));
		}
		if (selected >= 0 && selected < chosenModel.size()) {
			sortColumnCombo.setSelectedIndex(selected);
		}
	}

	/**
	 * Save listeners run with the edited fields still in place, so they can call getConfiguration
	 * to read the result.
	 */
	public void addSaveButtonListener(ActionListener l) {
		saveButton.addActionListener(l);
	}

	public void addCancelButtonListener(ActionListener l) {
		cancelButton.addActionListener(l);
	}
}
