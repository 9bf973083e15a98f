/*
 * Lets the user write a short message for a patient and shows the message history in a table. The
 * text area's document is limited to MAX_CHARACTERS, and this panel listens to that document to
 * keep a "characters left" label up to date. Send hands non-empty text to the record controller's
 * newPatientMessage and then clears the box. The history table reads from the session's patient
 * message handler for the logged-in user. setPatient rebuilds the table whenever the session's
 * handler has changed.
 */
package org.galvilio.clients.gp.displaypanels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

import org.galvilio.clients.DisplayPanel;
import org.galvilio.clients.DocumentSizeFilter;
import org.galvilio.clients.PatientMessageHandler;
import org.galvilio.clients.gp.GPSession;
import org.galvilio.clients.gp.PatientRecordController;
import org.galvilio.clients.messagePanel.MessageTable;
import org.galvilio.clients.messagePanel.MessageTableModel;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;

public class PatientMessagesDisplayPanel extends DisplayPanel implements DocumentListener {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Used both as the document limit and as the starting point of the counter: the label shows
	 * this number minus the current document length.
	 */
	private static final int MAX_CHARACTERS = 256;

	private JTextArea message = null;
	
	private JLabel charactersLeftLabel = null;

	private PatientMessageHandler pmHnd = null;
	
	/** The table to display the messages */
	private MessageTable messageTable;

	private JScrollPane scrollPane2;
	
	public PatientMessagesDisplayPanel(PatientRecordController controller) {
		super(new BorderLayout(), controller);
		
		initResources("org.galvilio.clients.gp.displaypanels.resources.PatientMessagesDisplayPanelResources");
		
		message = new JTextArea(20, 5);
		message.setLineWrap(true);
		Document doc = message.getDocument();
		// The size filter is installed only when the document is an AbstractDocument. The listener
		// is added either way, so the counter still updates even without the limit.
		if (doc instanceof AbstractDocument)
			((AbstractDocument)doc).setDocumentFilter(new DocumentSizeFilter(MAX_CHARACTERS));
		doc.addDocumentListener(this);
		
		JScrollPane messageScrollPane = new JScrollPane(message);
		messageScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		messageScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		messageScrollPane.setMinimumSize(new Dimension(420, 100));
		messageScrollPane.setPreferredSize(new Dimension(420, 100));
		
		// The session is cast to GPSession, so this panel works only under a GP session; any other
		// session type throws ClassCastException here.
		pmHnd = ((GPSession)controller.getGuiController().getClient().getSession()).getPMHandler();
		
		
		// The table model is tied to this handler and to the current user's id; setPatient builds
		// a new one if the handler is later replaced.
		messageTable = new MessageTable(new MessageTableModel(pmHnd, controller.getGuiController().getClient().getUser().getId()));
		scrollPane2 = new JScrollPane(messageTable);
		scrollPane2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		JButton clearButton = new JButton(resources.getString("clear_message_box"));
		clearButton.setBackground(new Color(255, 164, 164));
		JButton sendButton = new JButton(resources.getString("send_message"));
		sendButton.setBackground(new Color(154, 220, 154));
		ImageIcon icon = null;
		// If the icon resource is not on the classpath, icon stays null and the button shows only
		// its text.
		URL sendIconURL = PatientMessagesDisplayPanel.class.getResource("/toolbarButtonGraphics/general/SendMail16.gif");
		if (sendIconURL != null)
			icon = new ImageIcon(sendIconURL);
		sendButton.setIcon(icon);

		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				message.setText("");
			}
		});
		sendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only a completely empty box is ignored; text made only of spaces or newlines is
				// still sent.
				if (message.getText().equals(""))
					return;
				
				getController().newPatientMessage(message.getText());
				// Clearing the text fires removeUpdate, which resets the counter label to the full
				// 256.
				message.setText("");
			}
		});

		JLabel msgLabel = new JLabel(resources.getString("new_patient_message"));
		JLabel historyLabel = new JLabel(resources.getString("patient_message_history"));
		// Starts at the full limit, because the box is empty when the panel is built.
		charactersLeftLabel = new JLabel(MessageFormat.format(resources.getString("characters_left"), MAX_CHARACTERS));

		JPanel messagePanel = new JPanel(new GridBagLayout());
		messagePanel.setOpaque(false);
		messagePanel.add(msgLabel, Utils.getGridBagConstraints(msgLabel, 0, 0, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
		messagePanel.add(charactersLeftLabel, Utils.getGridBagConstraints(charactersLeftLabel, 1, 0, 2, 1, GridBagConstraints.EAST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
		messagePanel.add(messageScrollPane, Utils.getGridBagConstraints(messageScrollPane, 0, 1, 2, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
		messagePanel.add(clearButton, Utils.getGridBagConstraints(clearButton, 0, 2, 1, 1, GridBagConstraints.CENTER, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));
		messagePanel.add(sendButton, Utils.getGridBagConstraints(sendButton, 1, 2, 1, 1, GridBagConstraints.CENTER, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, 0.0, 0.0));

		JPanel messagesPanel = new JPanel(new BorderLayout());
		messagesPanel.setOpaque(false);
		messagesPanel.add(historyLabel, BorderLayout.NORTH);
		messagesPanel.add(scrollPane2, BorderLayout.CENTER);
		
		JPanel top = new JPanel(new BorderLayout());
		top.setOpaque(false);
		top.add(messagePanel, BorderLayout.WEST);
		JPanel empty = new JPanel();
		empty.setOpaque(false);
		top.add(empty, BorderLayout.CENTER);
		
		add(top, BorderLayout.NORTH);
		add(messagesPanel, BorderLayout.CENTER);
		
	}

	/**
	 * The message history comes from the handler's table model, not from the patient. A login
	 * replaces the session's handler, so the table is then built again on the new one (and the
	 * user now logged in).
	 */
	public void setPatient(Patient newPatient) {
		GPSession session = (GPSession)getController().getGuiController().getClient().getSession();
		// Compared by reference: the table is rebuilt only when the session holds a different
		// handler object, not on every patient change.
		if (session.getPMHandler() != pmHnd) {
			pmHnd = session.getPMHandler();
			messageTable = new MessageTable(new MessageTableModel(pmHnd, getController().getGuiController().getClient().getUser().getId()));
			// The scroll pane is kept and only its view is swapped, so the layout around it does
			// not need rebuilding.
			scrollPane2.setViewportView(messageTable);
		}
	}
	
	public void insertUpdate(DocumentEvent e) {
		displayEditInfo(e);
	}
	
	public void removeUpdate(DocumentEvent e) {
		displayEditInfo(e);
	}
	
	public void changedUpdate(DocumentEvent e) {
		displayEditInfo(e);
	}
	
	/**
	 * All three document callbacks share this. For example, after 10 characters are typed the
	 * label shows 256 - 10 = 246.
	 */
	private void displayEditInfo(DocumentEvent e) {
		 Document document = e.getDocument();
		 charactersLeftLabel.setText(
		       MessageFormat.format(resources.getString("characters_left"),
		               MAX_CHARACTERS-document.getLength()));
	}
}
