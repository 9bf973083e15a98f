/*
 * Builds the column of buttons that the record panel places beside the clinical notes. The first
 * four buttons ask the shared bottom panel for its screens 1 to 4. The notes button instead looks
 * for the enclosing record panel and switches it to its notes card. The main menu button gets no
 * handler here, so its owner attaches one through addMainMenuListener, and the chart button is
 * enabled or disabled from outside to follow the practitioner's medical rights.
 */
package org.galvilio.clients.gp;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.galvilio.clients.Messages;

/**
 * The column of buttons beside a patient record: the record's screens, the clinical notes and the
 * way back to the patient list.
 */
public class PatientRecordMenuPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JButton patientButton = new JButton(Messages.getString("patient_details"));
	private JButton medicalButton = new JButton(Messages.getString("medical_details"));
	private JButton chartButton = new JButton(Messages.getString("chart"));
	private JButton messagesButton = new JButton(Messages.getString("messages"));
	private JButton notesButton = new JButton(Messages.getString("clinical_notes"));
	private JButton mainMenuButton = new JButton(Messages.getString("main_menu"));

	public PatientRecordMenuPanel(final PatientRecordBottomPanel bottomPanel) {
		// Zero rows and one column give a single column that grows by one row per button added,
		// with 4 pixel gaps, so every button gets the same size.
		super(new GridLayout(0, 1, 4, 4));
		setOpaque(false);
		setBorder(new EmptyBorder(10, 10, 10, 10));

		patientButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bottomPanel.showScreen1();
			}
		});
		medicalButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bottomPanel.showScreen2();
			}
		});
		chartButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bottomPanel.showScreen3();
			}
		});
		messagesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bottomPanel.showScreen4();
			}
		});
		notesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The notes screen belongs to the record panel, not the bottom panel, so it is
				// found by walking up the component tree. This is null while the menu is not
				// inside a PatientRecordPanel, and then the click does nothing.
				PatientRecordPanel record = (PatientRecordPanel) SwingUtilities.getAncestorOfClass(PatientRecordPanel.class, PatientRecordMenuPanel.this);
				if (record != null) {
					record.switchToScreen(PatientRecordPanel.Screen.NOTES);
				}
			}
		});

		// The order of these add calls is the top to bottom order of the buttons.
		add(patientButton);
		add(medicalButton);
		add(chartButton);
		add(messagesButton);
		add(notesButton);
		add(mainMenuButton);
	}

	/**
	 * Each call adds one more listener; earlier ones stay registered.
	 */
	public void addMainMenuListener(ActionListener al) {
		mainMenuButton.addActionListener(al);
	}

	/**
	 * Runs the patient button's own handler, which shows the record's first screen.
	 */
	public void clickPatientButton() {
		patientButton.doClick();
	}

	/**
	 * A disabled button does not fire its listener, so screen 3 cannot be opened from this menu
	 * while the chart is disabled.
	 */
	public void setChartEnabled(boolean enabled) {
		chartButton.setEnabled(enabled);
	}
}
