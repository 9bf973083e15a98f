package org.galvilio.clients.messagePanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;
import org.galvilio.clients.Messages;
import org.galvilio.clients.PatientMessageHandler;
import org.galvilio.clients.PatientMessageUpdateListener;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.Utils;

/**
 * The messages the handler holds for the patient it last fetched, newest first: date, sender,
 * text and whether they have been read. It follows the handler as its messages change.
 */
public class MessageTableModel extends AbstractTableModel implements PatientMessageUpdateListener {

	private static final Logger logger = Logger.getLogger(MessageTableModel.class);

	private static final long serialVersionUID = 1L;

	private static final String[] COLUMNS = { "message_date", "message_from", "message_text", "message_read" };

	private PatientMessageHandler pmHnd;

	/** The user reading the messages; only messages sent to him can be marked read by him. */
	private int userId;

	private ArrayList<PatientMessage> messages = new ArrayList<PatientMessage>();

	public MessageTableModel(PatientMessageHandler pmHnd, int userId) {
		this.pmHnd = pmHnd;
		this.userId = userId;
		// registering calls pmhNotify at once, which loads what the handler already holds
		pmHnd.registerListener(this);
	}

	/**
	 * Called by the handler (from any thread) when its messages change.
	 */
	public void pmhNotify() {
		// The handler's own user id picks the patient. userId only decides who may mark a message
		// read.
		final ArrayList<PatientMessage> copy = new ArrayList<PatientMessage>(pmHnd.getMessagesToOrFromPatient(pmHnd.getUserId()));
		// The sort is done on the copy, newest date first, so the handler's list is left in its
		// own order.
		Collections.sort(copy, new Comparator<PatientMessage>() {
			public int compare(PatientMessage a, PatientMessage b) {
				return b.getDate().compareTo(a.getDate());
			}
		});
		logger.debug("Message table: " + copy.size() + " message(s)");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The list is swapped whole on the event thread, where the table reads it. A
				// reader sees either the old list or the new one, never one half built.
				messages = copy;
				fireTableDataChanged();
			}
		});
	}

	public PatientMessage getMessage(int row) {
		return messages.get(row);
	}

	/**
	 * Marks the message in the row read when it was sent to this user by someone else and is unread.
	 */
	public void markRead(int row) {
		PatientMessage message = getMessage(row);
		// A message the user sent, or one already read, is not sent to the handler again.
		if (!message.isRead() && message.getSendersID() != userId) {
			pmHnd.markMessageRead(message.getID());
		}
	}

	public int getRowCount() {
		return messages.size();
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return Messages.getString(COLUMNS[column]);
	}

	public Object getValueAt(int row, int column) {
		PatientMessage message = messages.get(row);
		switch (column) {
			case 0:
				return Utils.formatDateTime(message.getDate());
			case 1:
				return message.getSendersName();
			case 2:
				return message.getNote();
			default:
				// Column 3, and any higher index, shows the read flag as a localised yes or no.
				return Messages.getString(message.isRead() ? "yes" : "no");
		}
	}
}
