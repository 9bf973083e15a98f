package org.galvilio.clients.gp;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.ClientPanel;
import org.galvilio.clients.Messages;
import org.galvilio.clients.gp.displaypanels.ClinicalNotesDisplayPanel;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Practitioner;
import org.galvilio.shared.Utils;

/**
 * One patient's record: the patient's name at the top, the patient's details in full on the first
 * screen (hidden on the others, to leave room), below them the record's screens with their menu, or
 * the clinical notes.
 */
public class PatientRecordPanel extends ClientPanel {

	private static final Logger logger = Logger.getLogger(PatientRecordPanel.class);

	private static final long serialVersionUID = 1L;

	/**
	 * The screens of a record: the first four are the bottom panel's screens 1 to 4.
	 */
	public enum Screen {
		/**
		 * switchToScreen maps these by name; any constant it does not list shows the notes.
		 */
		PATIENT, MEDICAL, CHART, MESSAGES, NOTES
	}

	private static final String RECORD = "Record";
	private static final String NOTES = "Notes";

	private PatientRecordController controller;
	private PatientDetailsPanel detailsPanel;
	private JLabel shortDetails = new JLabel();
	private PatientRecordBottomPanel bottomPanel;
	private PatientRecordMenuPanel notesMenu;
	private JPanel centre = new JPanel(new CardLayout());

	public PatientRecordPanel(GPGuiController guiController, int patientID, Practitioner practitioner) {
		super(Messages.getString("patient_record"));

		controller = new PatientRecordController(guiController);
		// asks for the GP, consultant and hospital lists the details panel offers
		controller.setSession(guiController.getSession());

		detailsPanel = new PatientDetailsPanel(controller);
		detailsPanel.addVideoCallActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.startVideoCall();
			}
		});

		ClinicalNotesDisplayPanel notesPanel = new ClinicalNotesDisplayPanel(controller);
		controller.addDisplayPanels(notesPanel);

		bottomPanel = new PatientRecordBottomPanel(this, controller, patientID);
		bottomPanel.setOpaque(false);
		// This menu drives the same bottom panel, so its screen buttons also leave the notes,
		// through the bottom panel's calls back to this panel.
		notesMenu = new PatientRecordMenuPanel(bottomPanel);

		shortDetails.setFont(shortDetails.getFont().deriveFont(Font.BOLD, 16f));
		shortDetails.setBorder(new EmptyBorder(10, 10, 10, 10));
		JPanel shortPanel = new JPanel(new BorderLayout());
		shortPanel.setOpaque(false);
		shortPanel.add(shortDetails, BorderLayout.SOUTH);
		setTop(shortPanel);

		JPanel notesCard = new JPanel(new GridBagLayout());
		notesCard.setOpaque(false);
		notesCard.add(notesPanel, Utils.getGridBagConstraints(notesPanel, 0, 0, 1, 1, GridBagConstraints.WEST, null, GridBagConstraints.BOTH, 1.0, 1.0));
		// The notes menu sits at the bottom right, beside the notes, which take all the spare
		// room.
		notesCard.add(notesMenu, Utils.getGridBagConstraints(notesMenu, 1, 0, 1, 1, GridBagConstraints.SOUTHEAST));
		centre.setOpaque(false);
		centre.add(bottomPanel, RECORD);
		// RECORD and NOTES are the card names showCards switches between.
		centre.add(notesCard, NOTES);
		JPanel content = new JPanel(new BorderLayout());
		content.setOpaque(false);
		content.add(detailsPanel, BorderLayout.NORTH);
		content.add(centre, BorderLayout.CENTER);
		setBottom(content);

		// Runs last, because it writes into every panel built above.
		setPatient(patientID, practitioner);
	}

	public PatientRecordController getController() {
		return controller;
	}

	public void setSession(GPSession session) {
		controller.setSession(session);
	}

	/**
	 * Loads the patient from the server (waiting for it) into every panel and shows the first
	 * screen. What may be seen and edited follows the logged-in practitioner's rights, which the
	 * controller works out.
	 */
	public void setPatient(int patientID, Practitioner practitioner) {
		logger.debug("Showing patient " + patientID + " to " + practitioner);
		controller.updatePatientFromServer(patientID);
		// May be null; the name line is then left empty.
		Patient patient = controller.getPatient();

		// edit mode first: it decides which components the details are written into
		detailsPanel.setEditable(controller.canViewPersonal() && controller.canEditPersonal());
		detailsPanel.setPatient(patient);
		shortDetails.setText(patient == null ? "" : patient.getName() + "  (" + Utils.formatPatientID(patient.getId(), patient.getGroups()) + ")");

		// Both menus must agree: the chart stays off for anyone who may not view medical details.
		bottomPanel.setChartEnabled(controller.canViewMedical());
		notesMenu.setChartEnabled(controller.canViewMedical());
		// Every load starts again on the first page, whatever screen was showing before.
		bottomPanel.resetToPage1();
	}

	public void addMainMenuListener(ActionListener al) {
		bottomPanel.addMainMenuListener(al);
		// Each menu has its own main menu button, so the one listener goes to both.
		notesMenu.addMainMenuListener(al);
	}

	public void switchToScreen(Screen screen) {
		logger.debug("Switching to screen " + screen);
		switch (screen) {
			case PATIENT:
				bottomPanel.showScreen1();
				break;
			case MEDICAL:
				bottomPanel.showScreen2();
				break;
			case CHART:
				bottomPanel.showScreen3();
				break;
			case MESSAGES:
				bottomPanel.showScreen4();
				break;
			// Reached by NOTES, and by any constant added later.
			default:
				showCards(false, NOTES);
				break;
		}
	}

	/**
	 * Called by the bottom panel when it shows one of its screens: the details in full.
	 */
	public void showLongDetails(int screen) {
		showCards(true, RECORD);
	}

	/**
	 * Called by the bottom panel when it shows one of its screens: the details hidden.
	 */
	public void showShortDetails(int screen) {
		showCards(false, RECORD);
	}

	/**
	 * Hides or shows the full details and switches the centre card in one step.
	 */
	private void showCards(boolean details, String centreCard) {
		detailsPanel.setVisible(details);
		((CardLayout) centre.getLayout()).show(centre, centreCard);
		// Lays the panel out again, since showing or hiding the details changes the space the
		// centre card gets.
		validate();
	}
}
