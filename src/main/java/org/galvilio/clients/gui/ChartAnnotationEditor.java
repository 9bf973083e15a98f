/*
 * Lets a user write or edit a timestamped chart note for a patient, with a live count of
 * characters left. The constructor used decides the mode: with no annotation, Save sends a new
 * ChartAnnotation; with one, Save updates it and a Delete button marks it deleted, both through
 * the client session. Save and Delete then notify the controller's notes listeners, and every exit
 * closes the window through the controller, falling back to registered close listeners when popup
 * windows are unsupported.
 */
package org.galvilio.clients.gui;

import com.lavantech.gui.comp.DateTimePicker;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

import org.apache.log4j.Logger;
import org.galvilio.clients.DocumentSizeFilter;
import org.galvilio.clients.GUIController;
import org.galvilio.clients.UnimplementedException;
import org.galvilio.shared.ChartAnnotation;

/**
 * Registers itself on the message document so the remaining-characters label follows each edit.
 */
public class ChartAnnotationEditor extends JPanel implements DocumentListener{
	
	public static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ChartAnnotationEditor.class);

	/**
	 * Name under which the controller removes the popup on close.
	 */
	public static final String windowName = "Notes";
	
	private JLabel charsRemLabel = new JLabel("Characters Remaining: ?");
	private JTextArea msgArea = new JTextArea();
	private DateTimePicker datePicker = new DateTimePicker();
	/**
	 * Null means a new note; it is set before createGui so that the title and Delete button
	 * reflect edit mode.
	 */
	private ChartAnnotation annotation = null;
	private GUIController guiController;
	/**
	 * Holds the patient id from the constructor, or the annotation's user id when editing.
	 */
	private int m_userId;
	//for brand new annotations
	private long m_defaultTime = System.currentTimeMillis();
	private ArrayList<ActionListener> closeListeners = new ArrayList<ActionListener>();
	
	/**
	 * Opens a new note preset to defaultTime.
	 */
	public ChartAnnotationEditor(GUIController guiController, int patientId, long defaultTime){
		this.guiController = guiController;
		m_userId = patientId;
		m_defaultTime = defaultTime;
		createGui();
	}
	
	/**
	 * Opens a new note preset to the initial m_defaultTime, the time this editor was created.
	 */
	public ChartAnnotationEditor(GUIController guiController, int patientId){
		this.guiController = guiController;
		m_userId = patientId;
		createGui();
	}
	
	public ChartAnnotationEditor(GUIController guiController, int patientId, ChartAnnotation annotation){
		this.guiController = guiController;
		this.annotation = annotation;
		m_userId = patientId;
		createGui();
		// Overwrites the defaults that createGui put in place; setText fires the document
		// listener, so the counter matches the loaded message.
		if (annotation != null){
			m_userId = annotation.getUserId();
			msgArea.setText(annotation.getMessage());
			datePicker.setDate(new Date(annotation.getTimestamp()));
		}
	}
	
	public void createGui(){
		Dimension dim = new Dimension(400, 325);
		setPreferredSize(dim);
		setMinimumSize(dim);
		
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		setOpaque(false);
		
		DocumentFilter filterMsg;
		Document msgDoc = msgArea.getDocument();
		// A JTextArea's default document is a PlainDocument, which is an AbstractDocument, so the
		// size filter is normally installed; the listener is added either way.
		if (msgDoc instanceof AbstractDocument){
			AbstractDocument docMsg;
			docMsg = (AbstractDocument) msgDoc;
			filterMsg = new DocumentSizeFilter(ChartAnnotation.getMaxLength());
			docMsg.setDocumentFilter(filterMsg);		
		}
		msgDoc.addDocumentListener(this);
		
		
		JLabel titleLabel = new JLabel ("Add Note");
		if (annotation != null){
			titleLabel.setText("Edit Note");
		}
		Font f = titleLabel.getFont();
		titleLabel.setFont(new Font(f.getFontName(), Font.BOLD, f.getSize() + 4));
		add(titleLabel);
		layout.putConstraint(SpringLayout.NORTH, titleLabel, 5, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.WEST, titleLabel, 5, SpringLayout.WEST, this);
		
		JLabel dateLabel = new JLabel("Date: ");
		add(dateLabel);
		layout.putConstraint(SpringLayout.NORTH, dateLabel, 10, SpringLayout.SOUTH, titleLabel);
		layout.putConstraint(SpringLayout.WEST, dateLabel, 5, SpringLayout.WEST, this);
		
		// Shows the default time; the editing constructor replaces it afterwards.
		datePicker.setDate(new Date(m_defaultTime));
		datePicker.getTimePanel().setSecDisplayed(false);
		add(datePicker);
		layout.putConstraint(SpringLayout.NORTH, datePicker, -5, SpringLayout.NORTH, dateLabel);
		layout.putConstraint(SpringLayout.WEST, datePicker, 5, SpringLayout.EAST, dateLabel);
		
		JLabel msgLabel = new JLabel("Note: ");
		add(msgLabel);
		layout.putConstraint(SpringLayout.NORTH, msgLabel, 15, SpringLayout.SOUTH, dateLabel);
		layout.putConstraint(SpringLayout.WEST, msgLabel, 5, SpringLayout.WEST, this);
		
		// Starts at the full maximum; later edits update it through displayEditInfo.
		charsRemLabel.setText("Characters remaining: "+ ChartAnnotation.getMaxLength());
		add(charsRemLabel);
		layout.putConstraint(SpringLayout.NORTH, charsRemLabel, 0, SpringLayout.NORTH, msgLabel);
		layout.putConstraint(SpringLayout.EAST, charsRemLabel, -5, SpringLayout.EAST, this);
		
		msgArea.setLineWrap(true);
		JScrollPane scroll = new JScrollPane(msgArea);
		add(scroll);
		layout.putConstraint(SpringLayout.NORTH, scroll, 5, SpringLayout.SOUTH, msgLabel);
		// Ties the bottom edge to the top plus 150, which fixes the scroll pane's height at 150
		// pixels while its width follows the panel.
		layout.putConstraint(SpringLayout.SOUTH, scroll, 150, SpringLayout.NORTH,scroll);
		layout.putConstraint(SpringLayout.WEST, scroll, 5, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.EAST, scroll, -5, SpringLayout.EAST, this);
		
		JButton saveButton = new JButton("Save");
		saveButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				ChartAnnotation annotat;
				// A new note is built from the chosen date and text and sent as fresh data; an
				// existing note is changed in place and sent as an update.
				if (annotation == null){
					annotat = new ChartAnnotation(m_userId, datePicker.getDate().getTime(), msgArea.getText());
					guiController.getClient().getSession().sendData(annotat);
				} else {
					annotation.setMessage(msgArea.getText());
					annotation.setTimestamp(datePicker.getDate().getTime());
					guiController.getClient().getSession().sendDataUpdateAnnotation(annotation);
				}
				guiController.notifyNotesListeners();
				closeWindow();
			}
		});
		add(saveButton);
		layout.putConstraint(SpringLayout.NORTH, saveButton, 5, SpringLayout.SOUTH, scroll);
		layout.putConstraint(SpringLayout.EAST, saveButton, -5, SpringLayout.EAST, this);
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				closeWindow();
			}
		});
		add(cancelButton);
		layout.putConstraint(SpringLayout.NORTH, cancelButton, 0, SpringLayout.NORTH, saveButton);
		layout.putConstraint(SpringLayout.WEST, cancelButton, 5, SpringLayout.WEST, this);
		
		// A new note returns here, so it gets no Delete button and no focus request.
		if (annotation == null)
			return;
		
		JButton deleteButton = new JButton("Delete Note");
		deleteButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				int replyYesNo = JOptionPane.showConfirmDialog(null, "Are you sure you want to delete this note?", "Delete Note?", JOptionPane.YES_NO_OPTION);
				// Any answer other than Yes, including closing the dialog, leaves the note
				// untouched.
				if (replyYesNo!=JOptionPane.YES_OPTION)
					return;
				// Deletion is a flag set on the note and sent as an ordinary annotation update.
				annotation.setDeleted(true);
				guiController.getClient().getSession().sendDataUpdateAnnotation(annotation);
				guiController.notifyNotesListeners();
				closeWindow();
			}
		});
		add(deleteButton);
		layout.putConstraint(SpringLayout.NORTH, deleteButton, 0, SpringLayout.NORTH, saveButton);
		// Placed 10 pixels left of Save, on the same row.
		layout.putConstraint(SpringLayout.EAST, deleteButton, -10, SpringLayout.WEST, saveButton);
		
		msgArea.requestFocus();
	}
	
	/**
	 * The count left is the maximum minus the document's current length; for example, a maximum of
	 * 500 with 120 characters typed shows 380.
	 */
	private void displayEditInfo(DocumentEvent e) {
		Document document = e.getDocument();

		charsRemLabel.setText("Characters remaining: "
				+ (ChartAnnotation.getMaxLength() - document.getLength()));

	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		displayEditInfo(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		displayEditInfo(e);
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		displayEditInfo(e);
};
	
	private void closeWindow()
	{
		//this will remove the window, will throw an UnimplementedException
		//if the gui does not support popup windows.
		try
	{
		guiController.removePopupWindow(windowName);
		}
		catch(UnimplementedException e)
		{
			//let the close listeners close the window instead.
			logger.error("Gui does not support popup windows.");
			// The event has id 0 and command 'close'; every listener receives this same event.
			this.fireCloseEvent(new ActionEvent(this, 0, "close"));
		}
	}
	
	public void addCloseListener(ActionListener l)
	{
		closeListeners.add(l);
	}
	
	public void removeCloseListener(ActionListener l)
	{
		// ArrayList.remove drops only the first match if the listener was added more than once.
		closeListeners.remove(l);
	}
	
	private void fireCloseEvent(ActionEvent evt)
	{
		// Listeners are called in the order they were added.
		for (ActionListener l : closeListeners)
		{
			l.actionPerformed(evt);
		}
	}
}
