/*
 * Shows the notes (ChartAnnotation objects) of one user id for the hour that starts at m_date.
 * Each note gets a row with an edit button, and a row with an add button comes last. setDate calls
 * fetchData, which runs this object's run method on a new thread. run asks for the non-deleted
 * annotations in the window, waits for the reply, stores it in m_notes and posts refresh to the
 * Swing event thread. Both kinds of button open a ChartAnnotationEditor popup through the
 * GUIController.
 */
package org.galvilio.clients.diary;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.galvilio.clients.DataListener;
import org.galvilio.clients.GUIController;
import org.galvilio.clients.UnimplementedException;
import org.galvilio.clients.gui.ChartAnnotationEditor;
import org.galvilio.shared.ChartAnnotation;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.datarequests.DataRequest;

/**
 * Component to allow for viewing/editing of ChartAnnotations (or equivalent) information, labeled 'Notes' in the GUI.
 */
class NotesViewer extends JPanel implements Runnable
{
    public static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(NotesViewer.class);

    private long m_date = System.currentTimeMillis();

    /**
     * Taken from the patient at construction. It is matched against userId in the query and passed
     * to every ChartAnnotationEditor opened here.
     */
    private int patientId;

    /**
     * Current list of m_notes.
     */
    private List<ChartAnnotation> m_notes = new LinkedList<ChartAnnotation>();

    private GUIController m_guiController;

    /**
     * Constructs a NotesViewer.
     *
     * @param guiController
     *         the GUI controller.
     * @param patient
     *         the patient whose notes are shown.
     * @param date
     *         the start of the time range shown.
     */
    public NotesViewer(GUIController guiController, Patient patient, long date)
    {
        super();

        patientId = patient.getId();
        m_date = date;
        m_guiController = guiController;

        setOpaque(false);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // The list is still empty here, so the first draw shows only the add row.
        refresh();
    }

    private void refresh()
    {
        removeAll();

        // If the resource is missing the icon stays null, and the edit buttons are built without
        // one.
        URL noteIconURL = getClass().getResource("/org/galvilio/clients/icons/24x24/note.png");
        ImageIcon noteIcon = null;
        if (noteIconURL != null)
            noteIcon = new ImageIcon(noteIconURL);

        int count = 0;
        for (final ChartAnnotation curNote : m_notes)
        {
            // Each row has its own SpringLayout, since constraints are set per row.
            SpringLayout sl = new SpringLayout();
            final JPanel row = new JPanel(sl);
            row.setOpaque(false);

            logger.debug(getName() + " :: " + new Date(getMinDate()) + " to " + new Date(getMaxDate()) + " :: Adding message with time: " + new Date(curNote.getTimestamp()));

            // Each row reads as the formatted note time, a colon and a space, then the message.
            String label = Utils.formatTime(curNote.getTimestamp()) + ": " + curNote.getMessage();

            JTextPane text = new JTextPane();
            text.setText(label);
            row.add(text);
            text.setOpaque(false);
            text.setEditable(false);
            text.setFont((Font)UIManager.get("Label.font"));
            sl.putConstraint(SpringLayout.NORTH, text, 5, SpringLayout.NORTH, row);
            // The text's right edge is 5 in from the row's edge and its left edge is 5 right of
            // the button, so it fills the width between them.
            sl.putConstraint(SpringLayout.EAST, text, -5, SpringLayout.EAST, row);
            DiaryUtils.printSizes("noteText", text);
            JButton edit = new JButton(noteIcon);
            edit.setToolTipText(DiaryUtils.getString("noteEdit"));
            edit.addActionListener(new ActionListener(){

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    try {
                        // curNote is captured per row, so each button opens the editor on its own
                        // note.
                        m_guiController.showAsPopupWindow("Notes", new ChartAnnotationEditor(m_guiController, patientId, curNote));
                    } catch (UnimplementedException ex) {
                        logger.error("GUI does not support popup windows.");
                    }
                }
            });
            row.add(edit);
            sl.putConstraint(SpringLayout.WEST, edit, 5, SpringLayout.WEST, row);
            // The button's top is 5 below the text's top, which is itself 5 below the row's top,
            // so the button sits 10 down.
            sl.putConstraint(SpringLayout.NORTH, edit, 5, SpringLayout.NORTH, text);
            sl.putConstraint(SpringLayout.WEST, text, 5, SpringLayout.EAST, edit);

            add(row);

            // Every note row gets a fixed height of 115, whatever the message length. The width of
            // 0 leaves the width to the BoxLayout.
            int rowHeight = 115;
            DiaryUtils.printSizes("buttEdit", edit);
            row.setPreferredSize(new Dimension(0, rowHeight));
        }

        SpringLayout sl = new SpringLayout();
        final JPanel row = new JPanel(sl);
        row.setOpaque(false);

        URL newNoteIconURL = getClass().getResource("/org/galvilio/clients/icons/24x24/add-note.png");
        ImageIcon newNoteIcon = null;
        if (newNoteIconURL != null)
            newNoteIcon = new ImageIcon(newNoteIconURL);

        JButton edit = new JButton(newNoteIcon);
        edit.setToolTipText(DiaryUtils.getString("noteAdd"));
        edit.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e)
            {
                try {
                    // A new note is started at the window's start time.
                    m_guiController.showAsPopupWindow("Notes", new ChartAnnotationEditor(m_guiController, patientId, getMinDate()));
                } catch (UnimplementedException ex) {
                    logger.error("GUI does not support popup windows.");
                }
            }
        });
        row.add(edit);
        sl.putConstraint(SpringLayout.WEST, edit, 5, SpringLayout.WEST, row);
        sl.putConstraint(SpringLayout.NORTH, edit, 5, SpringLayout.NORTH, row);

        add(row);

        // The add row's height is its button's minimum height plus 5 above and 5 below; a button
        // of height h gives h + 10.
        int rowHeight = (int)(5 + edit.getMinimumSize().getHeight() + 5);
        row.setPreferredSize(new Dimension(0, rowHeight));

        revalidate();
        repaint();
    }

    /**
     * Like the insulin viewer, this returns before the new notes arrive; the fetch thread
     * updates the panel later.
     */
    public void setDate(long date)
    {
        m_date = date;
        fetchData();
    }

    @Override
    public void run()
    {
        final CountDownLatch latch = new CountDownLatch(1);
        // Selects this user's annotations that are not marked deleted and whose timestamps lie in
        // the closed window, oldest first.
        DataRequest request = new DataRequest(ChartAnnotation.class,
                "timestamp >= " + getMinDate() +
                " && timestamp <= " + getMaxDate() +
                " && userId == " + patientId +
                " && deleted == false",
                null,
                "timestamp ascending",
                -1l, -1l, null, null, new Object[0]);
        m_guiController.getClient().sendDataRequest(request, new DataListener(){

            @Override
            public void handleData(ArrayList<Persistable> data)
            {
                logger.debug("Got some Notes : " + getName() + " :: " + new Date(getMinDate()) + " to " + new Date(getMaxDate()));
                // A null reply leaves m_notes unchanged, but the latch is still counted down, so
                // the old notes are redrawn.
                if (data != null)
                {
                    List<ChartAnnotation> newNotes = new LinkedList<ChartAnnotation>();
                    for (Persistable p : data)
                    {
                        newNotes.add((ChartAnnotation)p);
                    }
                    m_notes = newNotes;
                }
                latch.countDown();
           }

        });
        logger.debug("Waiting for Notes : " + new Date(getMinDate()) + " to " + new Date(getMaxDate()));
        try
        {
            latch.await();
        }
        catch (InterruptedException e) {}
        // The rebuild runs on the Swing event thread, not the fetch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                refresh();
            }
        });
    }

    long getMinDate()
    {
        return m_date;
    }

    long getMaxDate()
    {
        // one hour after the start, inclusive
        return m_date + 3600000L - 1;
    }

    /**
     * Update the notes from the specified data.
     *
     * @param notes
     *            the ChartAnnotations (Notes) to use.
     */
    void setData(List<ChartAnnotation> notes)
    {
        // Rebuilds on the calling thread and sends no request.
        m_notes = notes;
        refresh();
    }

    private void fetchData()
    {
        // Each call starts a new thread running run, named after this panel so its log lines can
        // be told apart.
        Thread t = new Thread(this);
        t.setName(getName() + "-Fetch");
        t.start();
    }
}
