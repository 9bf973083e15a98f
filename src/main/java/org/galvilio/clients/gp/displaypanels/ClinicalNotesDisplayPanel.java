/*
 * Lets the user type a short clinical note and keeps a newest-first HTML history of notes. The
 * send button hands the typed text to the controller, which builds the ClinicalNote. The panel
 * then prepends that note to the list it shares with setNotes and re-renders the whole history
 * from that list. A document listener on the text area keeps a characters-left label in step with
 * every edit, including the clears after send and on the clear button. setPatient does nothing
 * here, so notes reach the panel only through setNotes and addNote.
 */
package org.galvilio.clients.gp.displaypanels;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

import org.galvilio.clients.DisplayPanel;
import org.galvilio.clients.DocumentSizeFilter;
import org.galvilio.clients.gp.PatientRecordController;
import org.galvilio.shared.ClinicalNote;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;

public class ClinicalNotesDisplayPanel extends DisplayPanel implements DocumentListener
{
	/**
	 * Used both to build the text area's size filter and to compute the remaining-characters
	 * count, so changing it moves both together.
	 */
	public static final int MAX_CHARACTERS = 256;
	private static final long serialVersionUID = 1L;
	private JTextArea message = null;
	private JLabel charactersLeftLabel = null;
	private JButton clearButton = null;
	private JButton sendButton = null;
	private JEditorPane  history = null;
	private JScrollPane historySP;
	private LinkedList<ClinicalNote> clinicalNotes = null;
	public ClinicalNotesDisplayPanel(PatientRecordController controller)
	{
		super(new GridBagLayout(), controller);
		setPreferredSize(new Dimension(350,440));
		initResources("org.galvilio.clients.gp.displaypanels.resources.ClinicalNotesDisplayPanelResources");
		message = new JTextArea(20, 5);
		message.setLineWrap(true);
		Document doc = message.getDocument();
		AbstractDocument abstractDoc = null;
		// The size filter is installed only when the text area's document is an AbstractDocument.
		// The listener below is added either way.
		if (doc instanceof AbstractDocument) 
		{
		    abstractDoc = (AbstractDocument)doc;
		    abstractDoc.setDocumentFilter(new DocumentSizeFilter(MAX_CHARACTERS));
		}
		// Registered after the filter is set up, so each accepted edit updates the characters-left
		// label.
		doc.addDocumentListener(this);
		JScrollPane messageSP = new JScrollPane(message);
		messageSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		messageSP.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		messageSP.setMinimumSize(new Dimension(320,100));
		messageSP.setPreferredSize(new Dimension(320,100));

		history = new JEditorPane();
		history.setEditorKit(new HTMLEditorKit());
		history.setEditable(false);
		historySP = new JScrollPane(history);
		historySP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		historySP.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		historySP.setMinimumSize(new Dimension(320,200));
		historySP.setPreferredSize(new Dimension(320,200));
		
		clearButton = new JButton(resources.getString("clear_note_box"));
		clearButton.setBackground(new Color(255,164,164));
		sendButton = new JButton(resources.getString("enter_note"));
		sendButton.setBackground(new Color(154,220,154));
		
		clearButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				message.setText("");
			}
		});
		sendButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				// The controller creates the note from the raw text. The panel then shows it
				// locally without waiting for setNotes.
				ClinicalNote note = getController().newClinicalNote(message.getText());
				addNote(note);
				// Clearing the box fires a document event, which resets the counter to
				// MAX_CHARACTERS.
				message.setText("");
			}
		});
		
		JLabel messageLabel = new JLabel(resources.getString("new_clinical_note"));
		JLabel historyLabel  = new JLabel(resources.getString("clinical_notes_history"));
		charactersLeftLabel = new JLabel(MessageFormat.format(resources.getString("characters_left"),MAX_CHARACTERS));
		
		add(messageLabel, Utils.getGridBagConstraints(messageLabel,0,0,2,1, GridBagConstraints.WEST, new Insets(2,2,2,2), GridBagConstraints.HORIZONTAL, 0, 0));
		add(charactersLeftLabel, Utils.getGridBagConstraints(charactersLeftLabel,1,0,2,1, GridBagConstraints.EAST, new Insets(2,2,2,2), GridBagConstraints.HORIZONTAL, 0, 0));
		add(messageSP, Utils.getGridBagConstraints(messageSP,0,1,2,1, GridBagConstraints.WEST, new Insets(2,2,2,2), GridBagConstraints.HORIZONTAL, 0, 0));
		add(clearButton, Utils.getGridBagConstraints(clearButton,0,2,1,1, GridBagConstraints.CENTER, new Insets(2,2,2,2), GridBagConstraints.HORIZONTAL, 0, 0));
		add(sendButton, Utils.getGridBagConstraints(sendButton,1,2,1,1, GridBagConstraints.CENTER, new Insets(2,2,2,2), GridBagConstraints.HORIZONTAL, 0, 0));
		
		add(historyLabel, Utils.getGridBagConstraints(historyLabel,0,3,2,1, GridBagConstraints.WEST, new Insets(2,2,2,2), GridBagConstraints.HORIZONTAL, 0, 0));
		add(historySP, Utils.getGridBagConstraints(historySP,0,4,2,1, GridBagConstraints.WEST, new Insets(2,2,2,2), GridBagConstraints.HORIZONTAL, 0, 0));
	}
	@Override
	public void setPatient(Patient patient) 
	{
		//do nothing
	}
	@Override
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);
		
	}
	public void addNote(ClinicalNote note)
	{
		// The list is created lazily, so addNote works even if setNotes was never called.
		if(clinicalNotes==null)
		{
			clinicalNotes = new LinkedList<ClinicalNote>();
		}
		// Newest first. Along with the caret reset in updateNotesList, this keeps the latest note
		// visible at the top.
		clinicalNotes.addFirst(note);
		updateNotesList();
	}
	public void setNotes(LinkedList<ClinicalNote> notes)
	{
		// Keeps the caller's list itself, so later addNote calls prepend onto that same list. A
		// null list empties the history pane.
		clinicalNotes = notes;
		updateNotesList();
	}
	private void updateNotesList()
	{
		if(clinicalNotes!=null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<html>");
			for(ClinicalNote note : clinicalNotes)
			{
				// "<html>" is 6 characters, so a break is added only before the second and later
				// notes. Two notes render as "<html><b>d1</b> n1<br><b>d2</b> n2</html>".
				if(sb.length()>6)
				{
					sb.append("<br>");
				}
				sb.append("<b>" + Utils.formatDateTime(note.getDate()) + "</b> ");
				
				sb.append(escapeHtml(note.getNote()));
			}
			sb.append("</html>");
			history.setText(sb.toString());
		}
		else
		{
			history.setText("");
		}
		// Scrolls the pane back to the top after each rebuild, where the newest note sits.
		history.setCaretPosition(0);
	}
	// note text is plain text, so markup characters must not be interpreted by the HTML pane
	private static String escapeHtml(String text)
	{
		if(text==null)
		{
			return null;
		}
		// "&" is replaced first so the entities made by the later replacements are not escaped
		// again. For example, "a<b" becomes "a&lt;b". With "&" last, it would come out as
		// "a&amp;lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	@Override
	public void insertUpdate(DocumentEvent e) 
	{
		displayEditInfo(e);
	}
	@Override
	public void removeUpdate(DocumentEvent e) 
	{
		displayEditInfo(e);
	}
	@Override
	public void changedUpdate(DocumentEvent e)
	{
		displayEditInfo(e);
	}
	private void displayEditInfo(DocumentEvent e) 
	{
		Document d = e.getDocument();
		// The remaining count is MAX_CHARACTERS minus the current length. With 40 characters
		// typed, the label is formatted with 216.
		charactersLeftLabel.setText(MessageFormat.format(resources.getString("characters_left"),MAX_CHARACTERS - d.getLength()));
	}
}
