/*
 * Shows the patient list as a UserTable and relays its events. A selection in the table is passed
 * on to the listeners registered with this panel. A table update request, or a request to save
 * column configurations, is sent straight to the current session, which is reached through the
 * GUIController each time it is needed. Column configurations come in through setTableConfigs; if
 * none are given, a single built-in default is used.
 */
package org.galvilio.clients.gp.displaypanels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.galvilio.clients.DisplayPanel;
import org.galvilio.clients.GUIController;
import org.galvilio.clients.Messages;
import org.galvilio.clients.gp.GPSession;
import org.galvilio.clients.usertable.SaveConfigurationEvent;
import org.galvilio.clients.usertable.SaveConfigurationListener;
import org.galvilio.clients.usertable.TableUpdateEvent;
import org.galvilio.clients.usertable.TableUpdateListener;
import org.galvilio.clients.usertable.UserSelectionEvent;
import org.galvilio.clients.usertable.UserSelectionListener;
import org.galvilio.clients.usertable.UserTable;
import org.galvilio.clients.usertable.UserTableColumn;
import org.galvilio.clients.usertable.UserTableConfiguration;
import org.galvilio.clients.usertable.displaycolumns.BGTargetTableColumn;
import org.galvilio.clients.usertable.displaycolumns.ForenameTableColumn;
import org.galvilio.clients.usertable.displaycolumns.IDTableColumn;
import org.galvilio.clients.usertable.displaycolumns.SurnameTableColumn;
import org.galvilio.shared.AbstractPatientTableConfiguration;
import org.galvilio.shared.Patient;

public class PatientListDisplayPanel extends DisplayPanel {

	private static final Logger logger = Logger.getLogger(PatientListDisplayPanel.class);
	
	private static final long serialVersionUID = 1L;

	/**
	 * Receives table selections through firePatientSelectionEvent, in the order the listeners were
	 * added.
	 */
	private ArrayList<UserSelectionListener> patientSelectionListeners = new ArrayList<UserSelectionListener>();
	
	private UserTable table = null;
	private GUIController guiController = null;

	public PatientListDisplayPanel(GUIController guiController) {
		// No record controller is passed to the superclass; the GUIController is kept in a field
		// so the table listeners can reach the session.
		super(new BorderLayout(), null);
		
		this.guiController = guiController;
		
		setPreferredSize(new Dimension(400, 400));
		setOpaque(false);
		
		//builds the table
		table = new UserTable(Patient.class, true);
		
		//a patient has been selected in the table
		table.addUserSelectionListener(new UserSelectionListener() {
			
			@Override
			public void userSelected(UserSelectionEvent e) {
				firePatientSelectionEvent(e);
			}
		});
		
		table.addTableUpdateListener(new TableUpdateListener() {
			
			@Override
			public void tableUpdate(TableUpdateEvent e) {
				logger.debug("TableUpdate");
				
				// The session is looked up when the event fires, not when the panel is built, so
				// requests go to whichever session the client holds at that moment.
				PatientListDisplayPanel.this.guiController.getClient().getSession().sendDataUserTableRequest(e.getTableRequest(), e.getTable());
			}
			
		});
		table.addSaveConfigurationListener(new SaveConfigurationListener() {
			
			@Override
			public void saveConfiguration(SaveConfigurationEvent e) {
				logger.debug("SaveConfiguration");
				
				// The whole collection of configurations carried by the event is sent in one call.
				PatientListDisplayPanel.this.guiController.getClient().getSession().sendDataUserTableConfig(e.getConfigurations());
			}
		});
		
		add(table);
	}
	
	/**
	 * Builds the fallback list: a single configuration with id 0, a localized default name, and
	 * four columns (ID, surname, forename, blood-glucose target).
	 */
	private ArrayList<UserTableConfiguration> getConfigs() {
		//Default Config
		ArrayList<UserTableConfiguration> n = new ArrayList<UserTableConfiguration>();
		
		UserTableConfiguration c = new UserTableConfiguration(0, Messages.getString("default_configuration"));
		c.setColumns(new UserTableColumn[] {new IDTableColumn(), new SurnameTableColumn(), new ForenameTableColumn(),
											new BGTargetTableColumn()});
		
		n.add(c);
		return n;
	}

	@Override
	public void setPatient(Patient newPatient) {
	}
	
	public void setSession(GPSession session) {
	}
	
	public void setPatients(Collection<Patient> patients) {
	}
	
	/**
	 * A null or empty collection (nothing stored) installs the built-in default.
	 */
	public void setTableConfigs(Collection<AbstractPatientTableConfiguration> configs) {
		if (configs == null || configs.isEmpty())
			table.setConfigurations(getConfigs());
		else {
			ArrayList<UserTableConfiguration> a = new ArrayList<UserTableConfiguration>();
			
			// Each stored configuration is wrapped in a UserTableConfiguration, keeping the order
			// the collection gives.
			for (AbstractPatientTableConfiguration t: configs)
				a.add(new UserTableConfiguration(t));
			
			table.setConfigurations(a);
		}
	}

	public void addPatient(Patient newPatient) {
		table.addPatient(newPatient);
	}

	public void loadData() {
		table.updateData();
	}

	/**
	 * ArrayList allows duplicates, so a listener added twice is notified twice per selection.
	 */
	public void addPatientSelectionListener(UserSelectionListener l) {
		patientSelectionListeners.add(l);
	}
	
	/**
	 * Removes only the first matching entry, so a listener added twice must be removed twice.
	 */
	public void removePatientSelectionListener(UserSelectionListener l) {
		patientSelectionListeners.remove(l);
	}
	
	/**
	 * Fires a patient selection event to notify all listeners of the
	 * event.
	 * @param e	the selection event to pass on
	 */
	private void firePatientSelectionEvent(UserSelectionEvent e) {
		//loop through all listeners firing the event to each one.
		for (UserSelectionListener l: patientSelectionListeners)
			l.userSelected(e);
	}
}
