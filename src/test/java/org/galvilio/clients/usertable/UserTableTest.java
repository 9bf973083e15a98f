/*
 * Builds a patient UserTable in setUp with a single configuration (id, surname and BG target
 * columns, sorted on the surname descending) and listeners that record every update request, saved
 * configuration list and selected user id. Each test then drives the table directly, feeding data
 * through handleData or clicking its buttons, and checks those recorded lists or the inner JTable.
 * The button helper finds buttons by the texts of the table's own resource bundle, so the tests
 * follow the bundle's wording.
 */
package org.galvilio.clients.usertable;

import static org.galvilio.clients.SwingTestSupport.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableCellRenderer;

import org.galvilio.clients.usertable.displaycolumns.BGTargetTableColumn;
import org.galvilio.clients.usertable.displaycolumns.IDTableColumn;
import org.galvilio.clients.usertable.displaycolumns.SurnameTableColumn;
import org.galvilio.shared.AbstractPatientTableConfiguration;
import org.galvilio.shared.Patient;
import org.galvilio.shared.UserTableRequest.RequestColumn;
import org.junit.Before;
import org.junit.Test;

/**
 * The patient table as the GP's patient list uses it: configurations, their editor and round trip
 * through the stored form, the data requests and the selection of a patient.
 */
public class UserTableTest {

	private static final ResourceBundle RB = ResourceBundle.getBundle("org.galvilio.clients.usertable.resources.UserTableResources");

	private UserTable table;
	private UserTableConfiguration config;
	/**
	 * Filled only by the listeners added in setUp; JUnit makes a new instance for each test, so
	 * each test starts with these lists empty.
	 */
	private List<TableUpdateEvent> requests = new ArrayList<TableUpdateEvent>();
	private List<SaveConfigurationEvent> saves = new ArrayList<SaveConfigurationEvent>();
	private List<Integer> selected = new ArrayList<Integer>();

	@Before
	public void setUp() {
		table = new UserTable(Patient.class, true);
		table.addTableUpdateListener(new TableUpdateListener() {
			public void tableUpdate(TableUpdateEvent e) {
				requests.add(e);
			}
		});
		table.addSaveConfigurationListener(new SaveConfigurationListener() {
			public void saveConfiguration(SaveConfigurationEvent e) {
				saves.add(e);
			}
		});
		table.addUserSelectionListener(new UserSelectionListener() {
			public void userSelected(UserSelectionEvent e) {
				selected.add(e.getUserID());
			}
		});
		config = new UserTableConfiguration(7, "Mine");
		config.setColumns(new UserTableColumn[] { new IDTableColumn(), new SurnameTableColumn(), new BGTargetTableColumn() });
		// Index 1 is the surname column in the array above, so rows sort by surname, Z before A.
		config.setSortOrder(1, SortOrder.DESCENDING);
		ArrayList<UserTableConfiguration> configs = new ArrayList<UserTableConfiguration>();
		configs.add(config);
		table.setConfigurations(configs);
	}

	@Test
	public void configurationSurvivesTheStoredForm() {
		AbstractPatientTableConfiguration stored = config.getAbstractRepresentation();
		// The stored id column is renamed to a class in another package; the test still expects
		// the usertable IDTableColumn back, so the rebuilt configuration maps that stored name
		// onto this package's class.
		stored.setColumns(new String[] { "org.galvilio.clients.gp.patienttable.displaycolumns.IDTableColumn",
				stored.getColumns()[1], stored.getColumns()[2] });

		UserTableConfiguration back = new UserTableConfiguration(stored);

		assertEquals("Mine", back.getName());
		assertEquals(7, back.getUserID());
		assertEquals(IDTableColumn.class, back.getColumns()[0].getClass());
		assertEquals(SurnameTableColumn.class, back.getColumns()[1].getClass());
		assertEquals(BGTargetTableColumn.class, back.getColumns()[2].getClass());
		// The sort key is kept as column index plus order, not as a column object.
		assertEquals(new RowSorter.SortKey(1, SortOrder.DESCENDING), back.getSortKeys().get(0));
	}

	@Test
	public void refreshRequestsTheColumnsAndTheResultsFillTheRows() {
		// Cleared so only the request from updateData is counted.
		requests.clear();
		table.updateData();

		assertEquals(1, requests.size());
		assertSame(table, requests.get(0).getTable());
		assertEquals(Patient.class, requests.get(0).getTableRequest().getUserClass());
		// Only the first two requested columns are checked; the BG target's request column is not
		// asserted.
		assertEquals(RequestColumn.ID, requests.get(0).getTableRequest().getRequestColumns()[0]);
		assertEquals(RequestColumn.SURNAME, requests.get(0).getTableRequest().getRequestColumns()[1]);

		// Each map is one column's data keyed by user id; rows are matched across the two calls by
		// these keys.
		LinkedHashMap<Integer, Object> ids = new LinkedHashMap<Integer, Object>();
		ids.put(1, "000001");
		ids.put(2, "000002");
		LinkedHashMap<Integer, Object> surnames = new LinkedHashMap<Integer, Object>();
		surnames.put(1, "Adams");
		surnames.put(2, "Brown");
		table.handleData(RequestColumn.ID, ids);
		table.handleData(RequestColumn.SURNAME, surnames);

		JTable jTable = all(table, JTable.class, false).get(0);
		// Two user ids across both maps give two rows, not four.
		assertEquals(2, jTable.getRowCount());
		// sorted on the surname, descending
		assertEquals("Brown", jTable.getValueAt(0, 1));
		// a cell with no name shows none, not the name drawn before it
		TableCellRenderer names = jTable.getCellRenderer(0, 1);
		// A named cell is drawn first so the renderer holds an earlier value; the null cell that
		// follows must then show an empty text.
		names.getTableCellRendererComponent(jTable, "Brown", false, false, 0, 1);
		assertEquals("", ((JLabel) names.getTableCellRendererComponent(jTable, null, false, false, 1, 1)).getText());

		// With the descending sort, view row 0 is Brown, user 2.
		jTable.getSelectionModel().setSelectionInterval(0, 0);
		// the surname dragged before the id: the id is still the model's
		jTable.moveColumn(1, 0);
		button(table, RB.getString("view")).doClick();
		assertEquals(Integer.valueOf(2), selected.get(0));
	}

	@Test
	public void aConfigurationWithTheIdNotFirstViewsThePatientOfTheRow() {
		UserTableConfiguration surnameFirst = new UserTableConfiguration(8, "Surname first");
		surnameFirst.setColumns(new UserTableColumn[] { new SurnameTableColumn(), new IDTableColumn() });
		ArrayList<UserTableConfiguration> configs = new ArrayList<UserTableConfiguration>();
		configs.add(surnameFirst);
		table.setConfigurations(configs);
		LinkedHashMap<Integer, Object> surnames = new LinkedHashMap<Integer, Object>();
		surnames.put(3, "Clark");
		LinkedHashMap<Integer, Object> ids = new LinkedHashMap<Integer, Object>();
		ids.put(3, "000003");
		// Surname data arrives before the id data here, the reverse of the order in the test
		// above.
		table.handleData(RequestColumn.SURNAME, surnames);
		table.handleData(RequestColumn.ID, ids);

		all(table, JTable.class, false).get(0).getSelectionModel().setSelectionInterval(0, 0);
		button(table, RB.getString("view")).doClick();
		assertEquals(Integer.valueOf(3), selected.get(0));
	}

	@Test
	public void savingUnderTheSameNameChangesTheConfiguration() {
		button(table, RB.getString("edit")).doClick();
		// Indices 0 and 2 are the id and BG target columns; the assertions below expect the id to
		// stay, so only the BG target is removed.
		JList chosen = all(table, JList.class, false).get(1);
		chosen.setSelectedIndices(new int[] { 0, 2 });
		button(table, RB.getString("remove")).doClick();
		button(table, RB.getString("save")).doClick();

		assertEquals(1, saves.size());
		ArrayList<UserTableConfiguration> saved = saves.get(0).getConfigurations();
		assertEquals(1, saved.size());
		// Saving under the existing name changes the existing configuration object in place rather
		// than adding a new one.
		assertSame(config, saved.get(0));
		// the id column stays first; the rest are new column objects
		assertEquals(2, config.getColumns().length);
		assertEquals(IDTableColumn.class, config.getColumns()[0].getClass());
		assertEquals(SurnameTableColumn.class, config.getColumns()[1].getClass());
		// A save is followed by at least one data request for the changed columns.
		assertTrue(requests.size() > 0);
	}

	/**
	 * The button with the given text somewhere under root.
	 */
	static AbstractButton button(Container root, String text) {
		// Returns the first button with the text in the order all yields them; failing to find one
		// throws AssertionError so the test fails there.
		for (AbstractButton b : all(root, AbstractButton.class, false)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("No button " + text);
	}
}
