package org.galvilio.clients.gp;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.galvilio.clients.Messages;
import org.galvilio.clients.PatientMessageHandler;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.Utils;

/**
 * The line at the foot of the window: a welcome until the user logs in, then the number of unread
 * messages from patients. Clicking it while there are some opens the record of the patient who
 * sent the latest.
 */
public class StatusBar extends JPanel {

	private static final Logger logger = Logger.getLogger(StatusBar.class);

	private static final long serialVersionUID = 1L;

	private GPGuiController guiController;
	private String welcome;
	private JLabel label = new JLabel();

	/** Id of the patient who sent the latest unread message, null when there is none. */
	private String patientID = null;

	public StatusBar(GPGuiController guiController, String welcome) {
		super(new BorderLayout());
		this.guiController = guiController;
		this.welcome = welcome;
		setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		add(label, BorderLayout.CENTER);
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Set only while there are unread messages, so a click on any other text does
				// nothing.
				if (patientID != null) {
					StatusBar.this.guiController.statusClicked(patientID);
				}
			}
		});
		// Each new bar starts with the welcome text.
		reset();
	}

	/**
	 * Back to the welcome text, with nothing to click.
	 */
	public void reset() {
		show(welcome, null);
	}

	/**
	 * Reads the unread messages from the session's message handler; may be called from any thread.
	 */
	public void update() {
		PatientMessageHandler pmHnd = guiController.getSession().getPMHandler();
		// Until the session has a message handler, the welcome text stays.
		if (pmHnd == null) {
			reset();
			return;
		}
		int count = pmHnd.getReceivedUnreadMessageCount();
		PatientMessage last = pmHnd.getLastUnreadReceivedMessage();
		logger.debug("Unread messages: " + count);
		// The text becomes clickable only when both a count and a latest message exist.
		if (count == 0 || last == null) {
			show(Messages.getString("no_new_messages"), null);
		} else {
			// The bundle text takes the count, the sender's name and the date, in that order.
			show(MessageFormat.format(Messages.getString("new_messages"), count, last.getSendersName(),
					Utils.formatDateTime(last.getDate())), String.valueOf(last.getSendersID()));
		}
	}

	private void show(final String text, final String pid) {
		// The label and patientID change only on the event thread. That is why update may run on
		// any thread, and why the click handler reads a consistent id.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				patientID = pid;
				label.setText(text);
				label.setCursor(Cursor.getPredefinedCursor(pid == null ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
			}
		});
	}
}
