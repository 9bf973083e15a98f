/*
 * A single-selection table over a MessageTableModel that widens the text column to 300 pixels.
 * When the selection settles on a row, that row is passed to the model's markRead, which decides
 * whether the message is marked.
 */
package org.galvilio.clients.messagePanel;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists patient messages; selecting a message that was sent to the user marks it read.
 */
public class MessageTable extends JTable {

	private static final long serialVersionUID = 1L;

	public MessageTable(final MessageTableModel model) {
		super(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getColumnModel().getColumn(2).setPreferredWidth(300);
		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int row = getSelectedRow();
				// Adjusting events and an empty selection (-1) are skipped, so each settled choice
				// calls markRead once. The view row is converted so that the right message is used
				// if a sorter reorders the view.
				if (!e.getValueIsAdjusting() && row != -1) {
					model.markRead(convertRowIndexToModel(row));
				}
			}
		});
	}
}
