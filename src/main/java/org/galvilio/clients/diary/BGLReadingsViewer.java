/*
 * Shows one hour of a patient's blood glucose readings as a Swing panel: a heading, one row per
 * reading, and a blank entry row stamped with the start of the hour. refresh discards and rebuilds
 * every child component from m_readings, so every path that changes the data ends by calling it.
 * Edits to an existing row are sent to the session as a value update for that reading's id. A
 * value typed into the entry row is sent as new data, and the saved copy is appended when the
 * server answers. setData replaces the list directly; setDate changes the hour and fetches that
 * hour's readings on a worker thread while the caller blocks.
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

import org.apache.log4j.Logger;
import org.galvilio.clients.DataListener;
import org.galvilio.clients.DoubleFormatter;
import org.galvilio.clients.GUIController;
import org.galvilio.clients.gui.NewValueEvent;
import org.galvilio.clients.gui.NewValueListener;
import org.galvilio.clients.gui.PatientRecordReading;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.readings.EntryMethod;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.datarequests.DataRequest;
import org.galvilio.shared.fields.ReadingFields;

class BGLReadingsViewer extends JPanel {

	public static final long serialVersionUID = 1L;

	private final static Logger logger = Logger.getLogger(BGLReadingsViewer.class);

	/**
	 * Start of the hour window in epoch milliseconds. The constructor overwrites this default, and
	 * both the query window and the timestamp given to new entries are derived from it.
	 */
	private long m_date = System.currentTimeMillis();

	private Patient m_patient;

	/**
	 * Rows shown by refresh, in list order. setData or a fetch replaces the whole list, and a
	 * saved new reading is appended to it.
	 */
	private List<BloodGlucoseReading> m_readings = new LinkedList<BloodGlucoseReading>();
	private GUIController m_guiController;

	private DoubleFormatter m_formatter = new DoubleFormatter(0.0, 999.9);

	public BGLReadingsViewer(final GUIController guiController, Patient p, long date, int index) {
		super();

		m_patient = p;
		m_date = date;
		m_guiController = guiController;
		setName("BGLReadView" + index);
		setOpaque(false);
		setLayout(new SpringLayout());

		refresh();
	}

	private void refresh() {
		SpringLayout sl = (SpringLayout) getLayout();

		// Each refresh rebuilds the panel from scratch, so old rows and their listeners are
		// dropped rather than updated.
		removeAll();

		JLabel bgl = new JLabel(DiaryUtils.getString("bgl"));
		add(bgl);
		sl.putConstraint(SpringLayout.NORTH, bgl, 10, SpringLayout.NORTH, this);
		sl.putConstraint(SpringLayout.WEST, bgl, 5, SpringLayout.WEST, this);

		Component last = null;
		for (final BloodGlucoseReading curReading : m_readings) {

			// A row is read-only when its reading came in automatically or has id 0. Only manually
			// entered readings that carry an id can be edited.
			boolean editable = true;
			if (curReading.getEntryMethod() == EntryMethod.AUTOMATIC || curReading.getId() == 0) {
				editable = false;
			}

			String timeString = Utils.formatTime(curReading.getTimestamp());

			final PatientRecordReading rowReading = new PatientRecordReading(timeString, curReading, false, false,
					editable, m_formatter, DiaryUtils.getResources());

			// So that update occurs without having to press enter.
			rowReading.getField().setTriggerChangeEventOnUnfocus(true);
			// An edit sends the new value for this reading's id, copies it into the local reading
			// so the list matches, then rebuilds the panel.
			rowReading.addNewValueListener(new NewValueListener() {

				public void newValue(NewValueEvent e) {
					logger.debug("New value event: " + e);

					double newValue = Double.parseDouble(e.getValue());

					m_guiController.getClient().getSession()
							.sendDataUpdateReading(curReading.getId(), ReadingFields.VALUE, newValue);

					curReading.setValue(newValue);

					refresh();
				}
			});

			add(rowReading);

			// The first row sits 4 pixels below the heading. Each later row is placed under the
			// previous row with a 2-pixel overlap and shares its left edge.
			if (last == null) {
				sl.putConstraint(SpringLayout.NORTH, rowReading, 4, SpringLayout.SOUTH, bgl);
				sl.putConstraint(SpringLayout.WEST, rowReading, 3, SpringLayout.WEST, this);
			} else {
				sl.putConstraint(SpringLayout.NORTH, rowReading, -2, SpringLayout.SOUTH, last);
				sl.putConstraint(SpringLayout.WEST, rowReading, 0, SpringLayout.WEST, last);
			}
			last = rowReading;
		}

		// The entry row is labelled with the start of the hour because new readings are stamped
		// with getMinDate.
		String timeString = Utils.formatTime(getMinDate());
		PatientRecordReading newReading = new PatientRecordReading(timeString, null, false, false, true, m_formatter,
				DiaryUtils.getResources(), true);

		newReading.addNewValueListener(new NewValueListener() {

			public void newValue(NewValueEvent e) {
				logger.debug("New value event: " + e);

				double newValue = Double.parseDouble(e.getValue());

				BloodGlucoseReading bgr = new BloodGlucoseReading(m_patient, getMinDate(), newValue,
						EntryMethod.MANUAL, -1);

				// Runs when the server returns the saved object. The first element is taken as the
				// stored reading and appended, so it then shows as a normal row.
				DataListener dl = new DataListener() {

					public void handleData(ArrayList<Persistable> data) {
						m_readings.add((BloodGlucoseReading) data.get(0));
						refresh();
					}
				};

				m_guiController.getClient().getSession().sendNewData(bgr, dl);

				// The panel is rebuilt at once, giving a fresh entry row before the saved reading
				// comes back; the listener above rebuilds it again on reply.
				refresh();
			}

		});

		add(newReading);
		if (last == null) {
			sl.putConstraint(SpringLayout.NORTH, newReading, 4, SpringLayout.SOUTH, bgl);
			sl.putConstraint(SpringLayout.WEST, newReading, 3, SpringLayout.WEST, this);
		} else {
			sl.putConstraint(SpringLayout.NORTH, newReading, -2, SpringLayout.SOUTH, last);
			sl.putConstraint(SpringLayout.WEST, newReading, 0, SpringLayout.WEST, last);
		}
		// With no readings, the size is based on the entry row instead.
		if (last == null) {
			last = newReading;
		}

		// w holds the height, passed second to Dimension. Each reading plus the entry row takes
		// the last row's height plus 5, plus 18 overall; a 20-pixel row with 3 readings gives 25 ×
		// 4 + 18 = 118. The width is the row width plus the heading width plus 20.
		int w = (int) ((last.getPreferredSize().getHeight() + 5.0) * (m_readings.size() + 1)) + 18;
		int h = (int) (last.getPreferredSize().getWidth() + bgl.getPreferredSize().getWidth()) + 20;
		setPreferredSize(new Dimension(h, w));

		revalidate();
		repaint();
	}

	public void setDate(long date) {
		m_date = date;
		fetchData();
	}

	long getMinDate() {
		return m_date;
	}

	long getMaxDate() {
		// This is the last millisecond of the hour, so the inclusive filter covers exactly one
		// hour. With m_date at 10:00:00.000 the window ends at 10:59:59.999 and does not touch the
		// next hour's start.
		return m_date + 3600000L - 1L; // end of the hour
	}

	/**
	 * The given list itself is kept, so saved new readings are later appended to the caller's
	 * list.
	 */
	void setData(List<BloodGlucoseReading> data) {
		m_readings = data;
		refresh();
	}

	/**
	 * Blocks the calling thread until the worker counts the latch down, then rebuilds from
	 * whatever m_readings holds. An interrupt is only logged, and refresh still runs.
	 */
	private void fetchData() {

		CountDownLatch cdl = new CountDownLatch(1);
		FetchDataThread fdt = new FetchDataThread(cdl);

		new Thread(fdt).start();

		try {
			cdl.await();
		} catch (InterruptedException e) {
			logger.error("Unhandled interrupted exception", e);
		}

		refresh();
	}

	/**
	 * Worker that sends the query for this panel's hour and patient and waits on its own latch
	 * until the listener has run. It then releases the outer latch that fetchData waits on.
	 */
	class FetchDataThread implements Runnable {
		CountDownLatch m_cdLatch;

		FetchDataThread(CountDownLatch cdLatch) {
			m_cdLatch = cdLatch;
		}

		public void run() {
			CountDownLatch cdl = new CountDownLatch(1);

			// The filter keeps this patient's readings whose timestamps fall within getMinDate to
			// getMaxDate inclusive, in ascending order of timestamp.
			DataRequest dr = new DataRequest(BloodGlucoseReading.class, "timestamp >= " + getMinDate()
					+ " && timestamp <= " + getMaxDate() + " && patientID == " + m_patient.getId(), // filter
					null,
					"timestamp ascending", // ordering
					-1L, -1L,
					null, null, new Object[0]);

			m_guiController.getClient().sendDataRequest(dr, new DataListener() {

				public void handleData(ArrayList<Persistable> readings) {
					// A null reply leaves m_readings unchanged. Otherwise the list is swapped for
					// a new one holding the cast results.
					if (readings != null) {
						logger.debug("Got " + readings.size() + " Readings : " + BGLReadingsViewer.this.getName()
								+ " :: " + new Date(getMinDate()) + " to " + new Date(getMaxDate()));

						List<BloodGlucoseReading> retrievedReadings = new LinkedList<BloodGlucoseReading>();
						for (Persistable p : readings) {
							retrievedReadings.add((BloodGlucoseReading) p);
						}

						m_readings = retrievedReadings;
					} else {
						logger.debug("Got null Readings : " + BGLReadingsViewer.this.getName() + " :: "
								+ new Date(getMinDate()) + " to " + new Date(getMaxDate()));
					}
					// Counted down in both branches, so run stops waiting as soon as any reply
					// arrives.
					cdl.countDown();
				}

			});

			logger.debug("Waiting for Readings : " + new Date(getMinDate()) + " to " + new Date(getMaxDate()));

			try {
				cdl.await();
			} catch (InterruptedException ie) {
				// Ignore.
			}
			// Released even after an interrupt, so fetchData wakes whether or not data arrived.
			m_cdLatch.countDown();
		}
	}
}
