/*
 * Lists one patient's insulin bolus readings for the hour that starts at m_date. Each stored
 * reading gets an InsulinBolusReadingEditor, and a blank editor for a new reading follows them.
 * setDate and newValue call fetchData, which queries the server on background threads; the reply
 * replaces m_readings, and refresh then rebuilds the panel on the Swing event thread. setData
 * replaces the list directly. Only the blank editor reports back to this panel, so saving a new
 * reading causes a refetch that turns it into a stored row followed by a fresh blank one.
 */
package org.galvilio.clients.diary;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.galvilio.clients.DataListener;
import org.galvilio.clients.GUIController;
import org.galvilio.clients.gui.NewValueEvent;
import org.galvilio.clients.gui.NewValueListener;
import org.galvilio.readings.InsulinBolusReading;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.datarequests.DataRequest;

/**
 * Component to deal with multiple InsulinBolusReading objects.
 * 
 * NOTE: A single InsulinBolusReading is dealt with by an InsulinBolusReadingEditor.
 */
class InsulinBolusReadingsViewer extends JPanel implements NewValueListener
{
    public static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(InsulinBolusReadingsViewer.class);

    /**
     * Start of the one hour window; getMinDate returns it and getMaxDate derives the end from it.
     */
    private long m_date = System.currentTimeMillis();

    /**
     * Current patient being viewed.
     */
    private Patient m_patient;
    /**
     * Current list of InsulinBolusReadings.
     */
    private List<InsulinBolusReading> m_readings = new LinkedList<InsulinBolusReading>();

    private GUIController m_guiController;


    public InsulinBolusReadingsViewer(GUIController guiController, Patient patient, long date, int index)
    {
        super();
        m_patient = patient;
        m_date = date;
        m_guiController = guiController;

        // The index keeps sibling panels apart by name, and that name appears in the fetch log
        // lines.
        setName("InsulinReadView" + index);
        setOpaque(false);
        setLayout(new SpringLayout());

        refresh();
    }

    private void refresh()
    {
        SpringLayout sl = (SpringLayout) getLayout();

        removeAll();

        JLabel insulinLabel = new JLabel(DiaryUtils.getString("insulinBolus"));
        add(insulinLabel);
        sl.putConstraint(SpringLayout.NORTH, insulinLabel, 10, SpringLayout.NORTH, this);
        sl.putConstraint(SpringLayout.WEST, insulinLabel, 5, SpringLayout.WEST, this);

        Component last = null;
        for (InsulinBolusReading curReading : m_readings)
        {
            // The editor is built with the window start, but setReading then makes it use the
            // reading's own timestamp.
            InsulinBolusReadingEditor editor = new InsulinBolusReadingEditor(getMinDate(), m_patient, m_guiController);

            editor.setReading(curReading);

            add(editor);
            // The first row sits 4 below the label and 3 from the left edge. Each later row starts
            // 2 above the bottom of the previous row and shares its left edge.
            if (last == null)
            {
                sl.putConstraint(SpringLayout.NORTH, editor, 4, SpringLayout.SOUTH, insulinLabel);
                sl.putConstraint(SpringLayout.WEST, editor, 3, SpringLayout.WEST, this);
            }
            else
            {
                sl.putConstraint(SpringLayout.NORTH, editor, -2, SpringLayout.SOUTH, last);
                sl.putConstraint(SpringLayout.WEST, editor, 0, SpringLayout.WEST, last);
            }
            last = editor;
        }

        // This blank editor is the only one with this panel as listener, so updates to existing
        // rows do not trigger a refetch.
        InsulinBolusReadingEditor editor = new InsulinBolusReadingEditor(getMinDate(), m_patient, m_guiController);
        editor.addNewValueListener(this);
        add(editor);

        if (last == null)
        {
            sl.putConstraint(SpringLayout.NORTH, editor, 4, SpringLayout.SOUTH, insulinLabel);
            sl.putConstraint(SpringLayout.WEST, editor, 3, SpringLayout.WEST, this);
        }
        else
        {
            sl.putConstraint(SpringLayout.NORTH, editor, -2, SpringLayout.SOUTH, last);
            sl.putConstraint(SpringLayout.WEST, editor, 0, SpringLayout.WEST, last);
        }

        // With no stored rows, the blank editor provides the row size used below.
        if (last == null)
        {
            last = editor;
        }

        final int rowInsets = 5;
        final int totalInsets = (2 * 9);

        // Row count is the readings plus the blank row. For two readings with a row height of 22,
        // this gives (22 + 5) * 3 + 18 = 99; an empty list adds 22 more.
        int totHeight = (int) ((last.getPreferredSize().getHeight() + rowInsets) * (m_readings.size() + 1)) + totalInsets;
        if (m_readings.size() < 1)
        {
            totHeight += 22;
        };

        // Width is 20 plus the last row's width plus the label's width.
        int totWidth = 20 + (int) (last.getPreferredSize().getWidth() + insulinLabel.getPreferredSize().getWidth());
        setPreferredSize(new Dimension(totWidth, totHeight));

        revalidate();
        repaint();
    }

    /**
     * Returns before the new readings arrive; the panel is rebuilt later on the event thread.
     */
    public void setDate(long date)
    {
        m_date = date;
        fetchData();
    }


    long getMinDate()
    {
        return m_date;
    }

    /**
     * A window starting at 0 ends at 3599999, so a reading at exactly 3600000 belongs to the next
     * hour.
     */
    long getMaxDate()
    {
        // one hour after the start, inclusive
        return m_date + 3600000L - 1;
    }

    /**
     * Update the Readings from the specified data.
     * 
     * @param readings
     *            the InsulinBolusReadings to use.
     */
    void setData(List<InsulinBolusReading> readings)
    {
        // Rebuilds on the calling thread and sends no request.
        m_readings = readings;
        refresh();
    }

    @Override
    public void newValue(NewValueEvent e)
    {
        fetchData();
    }

    /**
     * A waiting thread, not the caller (often the event thread), waits until the fetch thread has
     * its reply, then the panel is rebuilt on the event thread. A reply that never comes leaves
     * only that waiting thread waiting.
     */
    private void fetchData()
    {
        final CountDownLatch cdLatch = new CountDownLatch(1);
        FetchDataThread fetchThread = new FetchDataThread(cdLatch);
        new Thread(fetchThread).start();
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    cdLatch.await();
                } catch (InterruptedException e) {
                    logger.error("Unhandled interrupted exception", e);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run()
                    {
                        refresh();
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the request, waits on its own latch until the callback has stored the reply, and only
     * then releases the latch that fetchData's waiting thread holds.
     */
    class FetchDataThread implements Runnable
    {
        CountDownLatch m_cdLatch;

        FetchDataThread(CountDownLatch cdLatch)
        {
            m_cdLatch = cdLatch;
        }
        @Override
        public void run()
        {
            final CountDownLatch latch = new CountDownLatch(1);
            // Selects this patient's readings whose timestamps lie in the closed window, oldest
            // first.
            DataRequest request = new DataRequest(InsulinBolusReading.class, "timestamp >= " + getMinDate() + " && timestamp <= " + getMaxDate() + " && patientID == " + m_patient.getId(), null, "timestamp ascending", -1l, -1l, null, null, new Object[0]);
            m_guiController.getClient().sendDataRequest(request, new DataListener(){

                @Override
                public void handleData(ArrayList<Persistable> data)
                {
                    // A null reply keeps the previous list. The latch is counted down either way,
                    // so refresh still runs and redraws the old readings.
                    if (data != null)
                    {
                        logger.debug("Got " + data.size() + " Readings : " + getName() + " :: " + new Date(getMinDate()) + " to " + new Date(getMaxDate()));
                        List<InsulinBolusReading> newReadings = new LinkedList<InsulinBolusReading>();
                        for (Persistable p : data)
                        {
                            newReadings.add((InsulinBolusReading)p);
                        }
                        m_readings = newReadings;
                    }
                    else
                    {
                        logger.debug("Got null Readings : " + getName() + " :: " + new Date(getMinDate()) + " to " + new Date(getMaxDate()));
                    }
                    latch.countDown();
               }

            });
            logger.debug("Waiting for Readings : " + new Date(getMinDate()) + " to " + new Date(getMaxDate()));
            try
            {
                latch.await();
            }
            catch (InterruptedException e) {}
            // Released even after an interrupt, so the waiting thread of fetchData cannot hang on
            // this latch.
            m_cdLatch.countDown();
        }
    }
}
