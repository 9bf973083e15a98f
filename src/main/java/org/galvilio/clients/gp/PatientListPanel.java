/*
 * Patient list screen built from a PatientListDisplayPanel as its bottom part and a top bar with a
 * logout button and an accepting-calls toggle, both hidden at first. Most calls pass straight to
 * the display panel, and the panel also keeps its own reference to the patient collection. The
 * toggle works only after setSession, and setPractitioner with a non-null value makes it visible.
 */
package org.galvilio.clients.gp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.ClientPanel;
import org.galvilio.clients.GUIController;
import org.galvilio.clients.Messages;
import org.galvilio.clients.gp.displaypanels.PatientListDisplayPanel;
import org.galvilio.clients.usertable.UserSelectionListener;
import org.galvilio.shared.AbstractPatientTableConfiguration;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Practitioner;
import org.galvilio.shared.Utils;

/**
 * This class displays summary information for all the Patients. It allows you to select any of the Patients to view
 * (and edit) their private PatientProfile information.
 */
public class PatientListPanel extends ClientPanel {
    /**
     * Static instance of Logger to allow logging
     */
    private static final Logger logger = Logger.getLogger(PatientListPanel.class);

    /**
     * Used to identify uniquely any serialised version of this class.
     */
    private static final long serialVersionUID = 1L;

    private PatientListDisplayPanel panel;
    private GPSession session = null;

    private JPanel topPanel;

    private JButton logoutButton = new JButton(Messages.getString("log_out"));
    /**
     * The label starts at no and is rebuilt from the session's value after each toggle.
     */
    private JButton acceptingCallsButton = new JButton(Messages.getString("accepting_calls") + ": " + Messages.getString("no"));

    private Collection<Patient> patientList = new ArrayList<Patient>();

    public PatientListPanel (GUIController controller) {
        super(Messages.getString("patients"));
        panel = new PatientListDisplayPanel(controller);
        setBottom(panel);
        topPanel = createTopPanel();
        setTop(topPanel);
    }

    private JPanel createTopPanel () {
        JPanel top = new JPanel(new GridBagLayout());
        top.setOpaque(false);

        // Hidden at start; extra logout behaviour is attached through addLogoutActionListener.
        logoutButton.setVisible(false);
        logoutButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent ae) {
                logoutClicked();
            }
        });
        acceptingCallsButton.setVisible(false);
        acceptingCallsButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent ae) {
                acceptingCallsClicked();
            }
        });

        top.setBorder(new EmptyBorder(10, 10, 10, 10));
        // Logout goes in row 0 and the toggle in row 1, both stretched horizontally with 2-pixel
        // top and bottom insets.
        top.add(logoutButton, Utils.getGridBagConstraints(logoutButton, 0, 0, 1, 1, GridBagConstraints.CENTER, new Insets(2, 0, 2, 0), GridBagConstraints.HORIZONTAL, 0, 0));
        top.add(acceptingCallsButton, Utils.getGridBagConstraints(acceptingCallsButton, 0, 1, 1, 1, GridBagConstraints.CENTER, new Insets(2, 0, 2, 0), GridBagConstraints.HORIZONTAL, 0, 0));

        return top;
    }

    private void logoutClicked () {
    }

    private void acceptingCallsClicked () {
        // Needs setSession to have run first. The flag is flipped on the session and the label
        // then reads the value back from the session, not from a local copy.
        session.setAcceptingCalls(!session.isAcceptingCalls());

        acceptingCallsButton.setText(
                Messages.getString("accepting_calls") + ": " +
                        Messages.getString(session.isAcceptingCalls() ? "yes" : "no"));
    }

    public void addLogoutActionListener (ActionListener al) {
        logoutButton.addActionListener(al);
    }

    public void setPatients (Collection<Patient> patientList) {
        panel.setPatients(patientList);
        // Keeps the caller's collection, so addPatient later adds to that same collection.
        this.patientList = patientList;
    }

    public void setTableConfigs (Collection<AbstractPatientTableConfiguration> tableConfigs) {
        panel.setTableConfigs(tableConfigs);
    }

    public void addPatient (Patient p) {
        panel.addPatient(p);
        // The patient goes to both the display panel and the stored collection.
        patientList.add(p);
    }

    public void addPatientSelectionListener (UserSelectionListener l) {
        panel.addPatientSelectionListener(l);
    }

    public void removePatientSelectionListener (UserSelectionListener l) {
        panel.removePatientSelectionListener(l);
    }

    public void setSession (GPSession session) {
        this.session = session;
        // The display panel gets the same session, so both share one connection.
        panel.setSession(session);
    }

    public void setPractitioner (Practitioner p) {
        // A null practitioner leaves the toggle hidden, and nothing here hides it again once
        // shown.
        if (p != null)
            acceptingCallsButton.setVisible(true);
    }

    /**
     * Loads the data shown in the patient list display panel.
     */
    public void loadData () {
        logger.debug("PatientListPanel.loadData()");
        // Loading is handed to the display panel.
        panel.loadData();
    }
}
