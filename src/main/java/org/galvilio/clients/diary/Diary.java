/*
 * Shows one day of a patient's diary as 24 hourly rows. Each row holds a blood glucose, a
 * carbohydrate, an insulin bolus and a notes viewer. Each redraw rebuilds every row, then fetches
 * the day's data. A worker thread sends four data requests and waits for all four replies. A
 * second thread waits for the worker, then hands the results to the event thread, which deals each
 * sorted list out to the rows by timestamp. Changing the date or getting a notes update always
 * rebuilds the rows and fetches again.
 */
package org.galvilio.clients.diary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.DataListener;
import org.galvilio.clients.GUIController;
import org.galvilio.clients.NotesUpdateListener;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.readings.CarbohydrateReading;
import org.galvilio.readings.InsulinBolusReading;
import org.galvilio.shared.ChartAnnotation;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.datarequests.DataRequest;

public class Diary extends JPanel implements NotesUpdateListener {
    
	private static final Logger logger = Logger.getLogger(Diary.class);
    
    public static final long serialVersionUID = 1L;
    
    /**
     * Local midnight of the day shown, in ms. It is reset to a midnight value in the constructor
     * and in setDate.
     */
    private long m_date = System.currentTimeMillis();
    /**
     * These four arrays are indexed by hour 0 to 23. draw replaces them, and refreshReadings walks
     * them in index order.
     */
    private NotesViewer[] notesViewers;
    private BGLReadingsViewer[] bglReadingsViewers;
    private CarbohydrateReadingsViewer[] carbReadingsViewers;
    private InsulinBolusReadingsViewer[] insulinBolusReadingsViewers;

    /**
     * These four lists are swapped whole by the reply listeners on other threads, and
     * refreshReadings reads them on the event thread.
     */
    private List<BloodGlucoseReading> bglReadings = new LinkedList<BloodGlucoseReading>();
    private List<CarbohydrateReading> carbReadings = new LinkedList<CarbohydrateReading>();
    private List<InsulinBolusReading> insulinReadings = new LinkedList<InsulinBolusReading>();
    private List<ChartAnnotation> notes = new LinkedList<ChartAnnotation>();

    private Patient m_patient;
    
    private GUIController m_guiController;

    /**
     * The patient and controller are set before draw, because draw passes them to every viewer and
     * fetchData reads the patient id. The listener is registered last, so a notes update can only
     * arrive after the first set of rows exists.
     */
    public Diary(GUIController guiController) {
    	super(new SpringLayout());
    	// The client's user must be a Patient, or this cast throws ClassCastException.
    	this.m_patient = (Patient) guiController.getClient().getUser();
    	this.m_guiController = guiController;
        this.m_date = Utils.timeLastMidnight();
    	// Loads the shared resource bundle before any row is built.
    	DiaryUtils.initResources();
        setOpaque(false);
    	draw();
        guiController.registerNotesUpdateListener(this);
    }
    
    private void draw() {
        
        // Drops the previous scroll pane and all its rows, so every draw starts from an empty
        // panel.
        this.removeAll();
        
        SpringLayout layout = (SpringLayout) getLayout();
        
        HourListPanel listPanel = new HourListPanel();
        listPanel.setBackground(Color.WHITE);
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        
        // The length 24 fixes one row per hour. refreshReadings hands out data by iterating these
        // same arrays.
        this.bglReadingsViewers = new BGLReadingsViewer[24];
        this.carbReadingsViewers = new CarbohydrateReadingsViewer[24];
        this.insulinBolusReadingsViewers = new InsulinBolusReadingsViewer[24];
        this.notesViewers = new NotesViewer[24];
        for (int i=0; i<24; i++) {
            // The row start is a fixed step from midnight, for example i = 3 gives m_date +
            // 10,800,000 ms.
            long hourStartTime = m_date+i*DiaryUtils.ONE_HOUR;
        	JPanel p = new JPanel(new BorderLayout());
            p.setBorder(LineBorder.createBlackLineBorder());
            p.setOpaque(false);
        	JPanel headerPanel = createTimeLabelPanel(i);
            p.add(headerPanel, BorderLayout.WEST);
            JPanel infoPanel = new JPanel();
            infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
            infoPanel.setOpaque(false);
            JPanel readingViewers = new JPanel();
            readingViewers.setOpaque(false);
            readingViewers.setLayout(new BoxLayout(readingViewers, BoxLayout.X_AXIS));
        	BGLReadingsViewer bglViewer = new BGLReadingsViewer(m_guiController, m_patient, hourStartTime, i);
        	this.bglReadingsViewers[i] = bglViewer;
            readingViewers.add(bglViewer);
            CarbohydrateReadingsViewer carbViewer = new CarbohydrateReadingsViewer(m_guiController, m_patient, hourStartTime, i);
            this.carbReadingsViewers[i] = carbViewer;
            readingViewers.add(carbViewer);
            InsulinBolusReadingsViewer insulinBolusViewer = new InsulinBolusReadingsViewer(m_guiController, m_patient, hourStartTime, i);
            this.insulinBolusReadingsViewers[i] = insulinBolusViewer;
            readingViewers.add(insulinBolusViewer);
            infoPanel.add(readingViewers);
            NotesViewer hourPanel = new NotesViewer(m_guiController, m_patient, hourStartTime);
            // Gives each notes viewer a distinct component name, such as "notesViewer3".
            hourPanel.setName("notesViewer" + i);
            this.notesViewers[i] = hourPanel;
            infoPanel.add(hourPanel);
            p.add(infoPanel, BorderLayout.CENTER);
            listPanel.add(p);
        }
        
        JScrollPane jsp = new JScrollPane(listPanel);
        
        add(jsp);
        // The scroll pane is pinned to all four edges with zero gaps, so it fills the diary panel.
        layout.putConstraint(SpringLayout.NORTH, jsp, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.SOUTH, jsp, 0, SpringLayout.SOUTH, this);
        layout.putConstraint(SpringLayout.EAST, jsp, 0, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.WEST, jsp, 0, SpringLayout.WEST, this);
        // a redraw replaces the rows of a diary already on screen, which must be laid out again
        revalidate();

        // This must come after the arrays are filled, because the fetch ends in refreshReadings
        // writing into these viewers.
        fetchData();
        
    }

    /**
     * Builds the left-hand header of a row: large hour digits, smaller "00" minutes beside them,
     * and a 12-hour description below. For example, hour 0 gives "00" and "12:00 AM", hour 12
     * gives "12" and "12:00 PM", and hour 13 gives "13" and "1:00 PM".
     */
    private JPanel createTimeLabelPanel(int hour) {
        JPanel p = new JPanel(new SpringLayout());
        SpringLayout layout = (SpringLayout) p.getLayout();
        p.setOpaque(false);
        JLabel timeLabel = new JLabel();
        Font f = timeLabel.getFont();
        Font hourFont = new Font(f.getFontName(), Font.PLAIN, 24);
        timeLabel.setFont(hourFont);
        
        // Pads single digits, so hour 7 shows as "07".
        if (hour < 10) {
            timeLabel.setText("0" + hour);
        } else {
            timeLabel.setText("" + hour);
        }
        JLabel minLabel = new JLabel("00");
        minLabel.setFont(new Font(hourFont.getFontName(), Font.PLAIN, 18));
        
        // Maps 0 and 12 to 12 instead of 0, so midnight and noon read "12:00".
        int h = hour % 12;
        if ((hour == 0) || (hour == 12)) {
            h = 12;
        }
        String hDesc = h + ":00 " + ((hour < 12)? "AM" : "PM");
        JLabel descLabel = new JLabel(hDesc);
        
        p.add(timeLabel);
        layout.putConstraint(SpringLayout.NORTH, timeLabel, 5, SpringLayout.NORTH, p);
        layout.putConstraint(SpringLayout.WEST, timeLabel, 5, SpringLayout.WEST, p);
        
        p.add(minLabel);
        layout.putConstraint(SpringLayout.NORTH, minLabel, 2, SpringLayout.NORTH, timeLabel);
        layout.putConstraint(SpringLayout.WEST, minLabel, 0, SpringLayout.EAST, timeLabel);
        
        p.add(descLabel);
        layout.putConstraint(SpringLayout.NORTH, descLabel, 5, SpringLayout.SOUTH, timeLabel);
        layout.putConstraint(SpringLayout.WEST, descLabel, 5, SpringLayout.WEST, p);
        
        // The minutes label's east edge sits 10 px inside the panel, so it stretches from the hour
        // digits to that point.
        layout.putConstraint(SpringLayout.EAST, minLabel, -10, SpringLayout.EAST, p);
        
        // The header is always 65 px wide and 5 px taller than the hour label. It is also used as
        // the minimum size, so the row cannot squeeze it.
        int h1 = (int) timeLabel.getPreferredSize().getHeight() + 5;
        Dimension preferredSize = new Dimension(65, h1);
        p.setPreferredSize(preferredSize);
        p.setMinimumSize(preferredSize);
        
        return p;
    }

    /**
     * Any time within a day is snapped to that day's local midnight before the rows are rebuilt.
     */
    public void setDate(long date) {
        // For example, 15:30 on a day becomes 00:00 of that same day.
        this.m_date = Utils.timeAtMidnight(date);
        draw();
    }

    public long getDate() {
       return m_date;
    }
    
    /**
     * Moves one calendar day, so a 23- or 25-hour day of a clock change counts as one day too.
     * setDate then snaps the result to midnight.
     */
    public void nextDay() {
        // Calendar uses the default time zone, matching the local midnight that setDate snaps to.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(m_date);
        day.add(Calendar.DATE, 1);
        setDate(day.getTimeInMillis());
    }
    
    /**
     * Mirrors nextDay, stepping back one calendar day.
     */
    public void prevDay() {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(m_date);
        day.add(Calendar.DATE, -1);
        setDate(day.getTimeInMillis());
    }

	/**
	 * Called by the GUI controller when notes change. It rebuilds all 24 rows and fetches the
	 * whole day again.
	 */
	public void notesUpdated() {
		draw();
	}
	
	/**
	 * A waiting thread, not the caller (often the event thread), waits until the worker has
	 * collected all four result sets. Only then are the results split into hours, on the event
	 * thread. An interrupt is logged, and the data present at that point is still shown.
	 */
	private void fetchData() {
        final CountDownLatch cdLatch = new CountDownLatch(1);
	    // Both bounds are inclusive in the query, so the range runs from midnight to midnight +
	    // 86,399,999 ms, the last millisecond of a 24-hour span.
	    FetchDataThread fetchDataThread = new FetchDataThread(cdLatch, m_date, m_date + DiaryUtils.ONE_DAY -1, m_patient.getId());
        new Thread(fetchDataThread).start();
		new Thread(new Runnable() {
			public void run() {
				try {
					cdLatch.await();
				} catch (InterruptedException e) {
					logger.error("Unhandled interrupted exception", e);
				}
				// refreshReadings updates Swing viewers, so it is queued onto the event thread
				// instead of running on this waiting thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						refreshReadings();
					}
				});
			}
		}).start();
	}

	/**
	 * Sends the four data requests for one time range, then blocks its own thread until every
	 * reply listener has run, and only then releases the latch given by fetchData.
	 */
	class FetchDataThread implements Runnable {

		CountDownLatch m_cdLatch;
		/**
		 * minDate and maxDate are inclusive bounds in ms.
		 */
		long minDate;
		long maxDate;
		int patientID;
		
		FetchDataThread(CountDownLatch cdLatch, long minDate, long maxDate, int patientID) {
			this.m_cdLatch = cdLatch;
			this.minDate = minDate;
			this.maxDate = maxDate;
			this.patientID = patientID;
		}
		
		public void run() {
			// Counts one per request. Each listener counts down exactly once, whether its reply is
			// null or not, so the wait ends only after all four replies.
			CountDownLatch cdLatch2 = new CountDownLatch(4);
			
	        // Asks for the range's readings, filtered by patient and sorted by ascending
	        // timestamp. refreshReadings depends on that order.
	        DataRequest req = new DataRequest(CarbohydrateReading.class,
		        			"timestamp >= " + minDate + " && timestamp <= " + maxDate + " && patientID == " + m_patient.getId(),
	        				null, "timestamp ascending", -1, -1, null, null);
	        m_guiController.getClient().sendDataRequest(req, new DataListener() {
	            public void handleData(ArrayList<Persistable> data) {
	                if (data != null) {
	                	logger.debug("Got " + data.size() + " Readings : " + Diary.this.getName() + " :: " + new Date(minDate) + " to " + new Date(maxDate));
	                	List<CarbohydrateReading> readings = new LinkedList<CarbohydrateReading>();
	                	for (Persistable p : data) {
	                		readings.add((CarbohydrateReading)p);
	                	}
	                	// The list is replaced rather than appended to. A null reply empties it, so
	                	// no reading of the day shown before is left in it.
	                	carbReadings  = readings;
	                } else {
	                	logger.debug("Got null Readings : " + Diary.this.getName() + " :: " + new Date(minDate) + " to " + new Date(maxDate));
	                	carbReadings = new LinkedList<CarbohydrateReading>();
	                }
	                cdLatch2.countDown();
	            }
	        });
	        // The replies are not ordered among themselves. Each listener writes only its own
	        // list, and the latch makes the order of arrival irrelevant.
	        req = new DataRequest(BloodGlucoseReading.class,
        			"timestamp >= " + minDate + " && timestamp <= " + maxDate + " && patientID == " + m_patient.getId(),
        				null, "timestamp ascending", -1, -1, null, null);
        	m_guiController.getClient().sendDataRequest(req, new DataListener() {
	            public void handleData(ArrayList<Persistable> data) {
	            	if (data != null) {
	                	logger.debug("Got " + data.size() + " Readings : " + Diary.this.getName() + " :: " + new Date(minDate) + " to " + new Date(maxDate));
	                	List<BloodGlucoseReading> readings = new LinkedList<BloodGlucoseReading>();
	                	for (Persistable p : data) {
	                		readings.add((BloodGlucoseReading)p);
	                	}
	                	bglReadings  = readings;
	                } else {
	                	logger.debug("Got null Readings : " + Diary.this.getName() + " :: " + new Date(minDate) + " to " + new Date(maxDate));
	                	bglReadings = new LinkedList<BloodGlucoseReading>();
	                }
	            	cdLatch2.countDown();
	            }
	        });
			req = new DataRequest(InsulinBolusReading.class,
					"timestamp >= " + minDate + " && timestamp <= " + maxDate + " && patientID == " + m_patient.getId(),
						null, "timestamp ascending", -1, -1, null, null);
			m_guiController.getClient().sendDataRequest(req, new DataListener() {
	            public void handleData(ArrayList<Persistable> data) {
	            	if (data != null) {
	                	logger.debug("Got " + data.size() + " Readings : " + Diary.this.getName() + " :: " + new Date(minDate) + " to " + new Date(maxDate));
	                	List<InsulinBolusReading> readings = new LinkedList<InsulinBolusReading>();
	                	for (Persistable p : data) {
	                		readings.add((InsulinBolusReading)p);
	                	}
	                	insulinReadings  = readings;
	                } else {
	                	logger.debug("Got null Readings : " + Diary.this.getName() + " :: " + new Date(minDate) + " to " + new Date(maxDate));
	                	insulinReadings = new LinkedList<InsulinBolusReading>();
	                }
	            	cdLatch2.countDown();
	            }
	        });
	        
	        // Notes are matched on the userId field, using this object's patientID, and notes
	        // flagged as deleted are left out.
	        req = new DataRequest(ChartAnnotation.class,
	        			"timestamp >= " + minDate + " && timestamp <= " + maxDate + " && userId == " + patientID + " && deleted == false", 
	        				null, "timestamp ascending", -1, -1, null, null);
	        m_guiController.getClient().sendDataRequest(req, new DataListener() {
	            public void handleData(ArrayList<Persistable> data) {
	                logger.debug("Got some Notes : " + Diary.this.getName() + " :: " + new Date(minDate) + " to " + new Date(maxDate));
	                if (data != null) {
	                	List<ChartAnnotation> notesList = new LinkedList<ChartAnnotation>();
	                    for (Persistable p:data) {
	                        notesList.add((ChartAnnotation)p);
	                    }
	                    notes = notesList;
	                } else {
	                	notes = new LinkedList<ChartAnnotation>();
	                }
	                cdLatch2.countDown();
	            }
	        });
	        
	        logger.debug("Waiting for Readings : " + new Date(minDate) + " to " + new Date(maxDate));
	        try {
	        	cdLatch2.await();
	        } catch (InterruptedException e) {
	        }
	        
	        // Lets the waiting thread of fetchData continue. This happens even if the wait above was
	        // interrupted.
	        m_cdLatch.countDown();
		}
		
	}
	
	
	/**
	 * Scroll target for the rows. It follows the viewport's width, so rows stretch and never
	 * scroll sideways. It does not follow the height, so the 24 rows scroll vertically in 30 px
	 * steps for both unit and block moves.
	 */
	private class HourListPanel extends JPanel implements Scrollable {

		private static final long serialVersionUID = 1L;

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 30;
		}
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 30;
		}
		
	}

	/**
	 * Deals each sorted list out to the rows in one pass. A reading goes to the first row, in hour
	 * order, whose getMaxDate is at or after its timestamp. Every row gets a list, even an empty
	 * one. Readings later than the last row's max date are not shown.
	 */
	private void refreshReadings() {
		
		Iterator<BloodGlucoseReading> itr = bglReadings.iterator();
		// Primes the look-ahead with the first element, or null for an empty list, which leaves
		// every row with an empty list.
		BloodGlucoseReading nextReading = (itr.hasNext()) ? itr.next() : null;
		for (BGLReadingsViewer viewer : bglReadingsViewers) {
			List<BloodGlucoseReading> windowList = new LinkedList<BloodGlucoseReading>();
			// Takes readings while they fall at or before this row's max date, then moves on to
			// the next row. For example, readings at 00:10, 00:50 and 02:30 would give row 0 two
			// readings, row 1 none and row 2 one, if each row's max date is the end of its hour.
			while ((nextReading != null) && (nextReading.getTimestamp() <= viewer.getMaxDate())) {
				windowList.add(nextReading);
				nextReading = (itr.hasNext()) ? itr.next() : null;
			}
			viewer.setData(windowList);
		}
		
		Iterator<CarbohydrateReading> itr2 = carbReadings.iterator();
		CarbohydrateReading nextReading2 = (itr2.hasNext()) ? itr2.next() : null;
		for (CarbohydrateReadingsViewer viewer : carbReadingsViewers) {
			List<CarbohydrateReading> windowList = new LinkedList<CarbohydrateReading>();
			while ((nextReading2 != null) && (nextReading2.getTimestamp() <= viewer.getMaxDate())) {
				windowList.add(nextReading2);
				nextReading2 = (itr2.hasNext()) ? itr2.next() : null;
			}
			viewer.setData(windowList);
		}
		
		Iterator<InsulinBolusReading> itr3 = insulinReadings.iterator();
		InsulinBolusReading nextReading3 = (itr3.hasNext()) ? itr3.next() : null;
		for (InsulinBolusReadingsViewer viewer : insulinBolusReadingsViewers) {
			List<InsulinBolusReading> windowList = new LinkedList<InsulinBolusReading>();
			while ((nextReading3 != null) && (nextReading3.getTimestamp() <= viewer.getMaxDate())) {
				windowList.add(nextReading3);
				nextReading3 = (itr3.hasNext()) ? itr3.next() : null;
			}
			viewer.setData(windowList);
		}
		
		// Notes are dealt out the same way, by the notes viewers' max dates.
		Iterator<ChartAnnotation> itr4 = notes.iterator();
		ChartAnnotation nextNote = (itr4.hasNext()) ? itr4.next() : null;
		for (NotesViewer viewer : notesViewers) {
			List<ChartAnnotation> windowList = new LinkedList<ChartAnnotation>();
			while ((nextNote != null) && (nextNote.getTimestamp() <= viewer.getMaxDate())) {
				windowList.add(nextNote);
				nextNote = (itr4.hasNext()) ? itr4.next() : null;
			}
			viewer.setData(windowList);
		}
		
	}
	

}
