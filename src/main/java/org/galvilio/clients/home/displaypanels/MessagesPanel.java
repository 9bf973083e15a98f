/*
 * Lists the messages to or from the current user in a read-only three-column table that refills
 * itself whenever the patient message handler notifies it. showPanel registers the panel with the
 * session's handler and hidePanel unregisters it, so refills happen only while the screen is
 * shown. pmhNotify takes a snapshot on the calling thread and hands it to the event thread, which
 * rebuilds the rows in the snapshot's order. Without internal frames a yellow back button returns
 * to the menu.
 */
package org.galvilio.clients.home.displaypanels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import org.galvilio.clients.PatientMessageHandler;
import org.galvilio.clients.PatientMessageUpdateListener;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.clients.home.HomeSettings;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.Utils;

/**
 * The patient's messages, newest first: date, sender and text. The list follows the message
 * handler while the screen is shown.
 */
public class MessagesPanel extends DisplayPanel implements PatientMessageUpdateListener {

    private static final long serialVersionUID = 1L;

    private DefaultTableModel model;

    public MessagesPanel(HomeGuiController controller) {
        super(controller);
        initResources("MessagesPanelResources");
        setTitle(resources.getString("title"));
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(10, 10, 10, 10));
        setPreferredSize(new Dimension(700, 450));

        // The model starts with zero rows, and its column titles come from the panel's bundle in
        // the same order as the values each row gets in pmhNotify.
        model = new DefaultTableModel(new Object[] { resources.getString("date"), resources.getString("from"),
                resources.getString("message") }, 0) {
            private static final long serialVersionUID = 1L;

            // Every cell is read-only, so a double-click never opens an editor on a message.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable table = new JTable(model);
        // The preferred widths give the text 400 of 700 pixels, but the table's resize mode may
        // still spread them to fit the viewport.
        table.getColumnModel().getColumn(0).setPreferredWidth(150);
        table.getColumnModel().getColumn(1).setPreferredWidth(150);
        table.getColumnModel().getColumn(2).setPreferredWidth(400);
        add(new JScrollPane(table), BorderLayout.CENTER);

        // the full-screen unit has no frame to close, so it gets a button back to the menu
        if (!HomeSettings.INTERNAL_FRAMES) {
            JPanel buttons = new JPanel();
            buttons.setOpaque(false);
            buttons.add(buttonBox(ButtonColour.YELLOW, resources.getString("back")));
            add(buttons, BorderLayout.SOUTH);
        }
    }

    /**
     * Refills the table from the message handler; runs on the handler's thread, so the table
     * itself is refilled on the event thread.
     */
    @Override
    public void pmhNotify() {
        PatientMessageHandler handler = manager.getClient().getSession().getPMHandler();
        // Copying here, on the handler's thread, gives the runnable a snapshot that later changes
        // to the handler's list cannot disturb.
        final LinkedList<PatientMessage> messages = new LinkedList<PatientMessage>(
                handler.getMessagesToOrFromPatient(manager.getClient().getUser().getId()));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Clearing first replaces the content instead of appending, so a refill with 3
                // messages leaves exactly 3 rows however many there were before.
                model.setRowCount(0);
                for (PatientMessage message : messages) {
                    // Each row holds the formatted date, the sender's name and the note, matching
                    // the three column titles.
                    model.addRow(new Object[] { Utils.formatDateTime(message.getDate()), message.getSendersName(),
                            message.getNote() });
                }
            }
        });
    }

    @Override
    public ScreenType getScreenType() {
        return ScreenType.SCREEN_MESSAGES;
    }

    @Override
    public void showPanel() {
        // a frame shown again keeps its panel, which must not be registered twice
        manager.getClient().getSession().getPMHandler().unregisterListener(this);
        manager.getClient().getSession().getPMHandler().registerListener(this);
    }

    @Override
    public void hidePanel() {
        // After this no notification reaches the panel, so the rows stay as last filled until the
        // screen is shown again.
        manager.getClient().getSession().getPMHandler().unregisterListener(this);
    }

    @Override
    protected void onBlueButtonPress() {
    }

    @Override
    protected void onGreenButtonPress() {
    }

    @Override
    protected void onRedButtonPress() {
    }

    @Override
    protected void onYellowButtonPress() {
        manager.setScreen(ScreenType.SCREEN_MENU);
    }
}
