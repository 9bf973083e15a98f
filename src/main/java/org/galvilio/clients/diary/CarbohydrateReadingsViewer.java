/*
 * Shows one hour of a patient's carbohydrate readings as a Swing panel with a heading, one row per
 * reading and a blank entry row stamped with the start of the hour. refresh throws away all child
 * components and rebuilds them from m_readings, so every change to the data ends with a call to
 * it. Editing an existing row sends a value update for that reading's id. A value typed into the
 * entry row is sent as new data, and the panel is redrawn only when the server returns the saved
 * reading. setDate moves the hour and blocks while a worker thread loads that hour's readings;
 * setData swaps in a list directly.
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
import org.galvilio.readings.CarbohydrateReading;
import org.galvilio.readings.EntryMethod;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.datarequests.DataRequest;
import org.galvilio.shared.fields.ReadingFields;

class CarbohydrateReadingsViewer extends JPanel {

	public static final long serialVersionUID = 1L;

	private final static Logger logger = Logger.getLogger(CarbohydrateReadingsViewer.class);

	/**
	 * Start of the shown hour in epoch milliseconds. The constructor overwrites it, and both the
	 * query bounds and the time given to new entries come from it.
	 */
	private long m_date = System.currentTimeMillis();

	private Patient m_patient;

	/**
	 * Readings drawn by refresh, in list order. A fetch or setData replaces the list, and each
	 * saved new reading is appended.
	 */
	private List<CarbohydrateReading> m_readings = new LinkedList<CarbohydrateReading>();
	private GUIController m_guiController;

	private DoubleFormatter m_formatter = new DoubleFormatter(0.0, 999.9);

	public CarbohydrateReadingsViewer(final GUIController guiController, Patient p, long date, int index) {
		super();

		m_patient = p;
		m_date = date;
		m_guiController = guiController;
		setName("CarbReadView" + index);
		setOpaque(false);
		setLayout(new SpringLayout());

		refresh();
	}

	private void refresh() {
		SpringLayout sl = (SpringLayout) getLayout();

		// Children are removed and recreated on every call, so row listeners never outlive one
		// refresh.
		removeAll();

		JLabel carbs = new JLabel(DiaryUtils.getString("carbohydrate"));
		add(carbs);
		sl.putConstraint(SpringLayout.NORTH, carbs, 10, SpringLayout.NORTH, this);
		sl.putConstraint(SpringLayout.WEST, carbs, 5, SpringLayout.WEST, this);

		Component last = null;
		for (final CarbohydrateReading curReading : m_readings) {

			// Rows for automatically entered readings, or readings with id 0, cannot be edited.
			boolean editable = true;
			if (curReading.getEntryMethod() == EntryMethod.AUTOMATIC || curReading.getId() == 0) {
				editable = false;
			}

			String timeString = Utils.formatTime(curReading.getTimestamp());

			final PatientRecordReading rowReading = new PatientRecordReading(timeString, curReading, false, false,
					editable, m_formatter, DiaryUtils.getResources(), true);

			// Sends the edited value for this reading's id, mirrors it in the local object, then
			// redraws.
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

			// The first row hangs 4 pixels under the heading. Each following row sits under the
			// one before with a 2-pixel overlap, aligned on its left edge.
			if (last == null) {
				sl.putConstraint(SpringLayout.NORTH, rowReading, 4, SpringLayout.SOUTH, carbs);
				sl.putConstraint(SpringLayout.WEST, rowReading, 3, SpringLayout.WEST, this);
			} else {
				sl.putConstraint(SpringLayout.NORTH, rowReading, -2, SpringLayout.SOUTH, last);
				sl.putConstraint(SpringLayout.WEST, rowReading, 0, SpringLayout.WEST, last);
			}
			last = rowReading;
		}

		// The entry row shows the hour's start time, which is the timestamp the new reading will
		// get.
		String timeString = Utils.formatTime(getMinDate());
		PatientRecordReading newReading = new PatientRecordReading(timeString, null, false, false, true, m_formatter,
				DiaryUtils.getResources(), true);

		newReading.addNewValueListener(new NewValueListener() {

			public void newValue(NewValueEvent e) {
				logger.debug("New value event: " + e);

				double newValue = Double.parseDouble(e.getValue());

				CarbohydrateReading cr = new CarbohydrateReading(m_patient, getMinDate(), newValue, EntryMethod.MANUAL);

				// Called with the server's saved copy. Its first element is appended to
				// m_readings, and the panel is redrawn so it appears as an ordinary row.
				DataListener dl = new DataListener() {

					public void handleData(ArrayList<Persistable> data) {
						m_readings.add((CarbohydrateReading) data.get(0));
						refresh();
					}
				};

				// No refresh happens here, so the panel is rebuilt only in the listener above,
				// once the saved reading comes back.
				m_guiController.getClient().getSession().sendNewData(cr, dl);
			}

		});

		add(newReading);
		if (last == null) {
			sl.putConstraint(SpringLayout.NORTH, newReading, 4, SpringLayout.SOUTH, carbs);
			sl.putConstraint(SpringLayout.WEST, newReading, 3, SpringLayout.WEST, this);
		} else {
			sl.putConstraint(SpringLayout.NORTH, newReading, -2, SpringLayout.SOUTH, last);
			sl.putConstraint(SpringLayout.WEST, newReading, 0, SpringLayout.WEST, last);
		}
		// When the list is empty, the entry row stands in for sizing.
		if (last == null) {
			last = newReading;
		}

		// The height, stored in w and passed second to Dimension, allows the last row's height
		// plus 5 for each reading and the entry row, plus 18. For example, 2 readings with
		// 22-pixel rows give 27 × 3 + 18 = 99. The width is the row width plus the heading width
		// plus 20.
		int w = (int) ((last.getPreferredSize().getHeight() + 5.0) * (m_readings.size() + 1)) + 18;
		int h = (int) (last.getPreferredSize().getWidth() + carbs.getPreferredSize().getWidth()) + 20;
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
		// Ends one millisecond before the next hour, so an 09:00:00.000 start yields 09:59:59.999
		// and the inclusive filter never picks up the next hour's first instant.
		return m_date + 3600000L - 1L; // end of the hour
	}

	/**
	 * The caller's list is stored as is, so later saved readings are appended to that same list.
	 */
	void setData(List<CarbohydrateReading> data) {
		m_readings = data;
		refresh();
	}

	/**
	 * The calling thread waits here until the worker signals, then redraws from m_readings. An
	 * interrupt is only logged, and the redraw still happens.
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
	 * Sends the hour's query and waits on an inner latch for the listener. It then counts down the
	 * latch passed in, which releases fetchData.
	 */
	class FetchDataThread implements Runnable {
		CountDownLatch m_cdLatch;

		FetchDataThread(CountDownLatch cdLatch) {
			m_cdLatch = cdLatch;
		}

		public void run() {
			CountDownLatch cdl = new CountDownLatch(1);

			// Selects this patient's carbohydrate readings between the two hour bounds inclusive,
			// ordered by ascending timestamp.
			DataRequest dr = new DataRequest(CarbohydrateReading.class, "timestamp >= " + getMinDate()
					+ " && timestamp <= " + getMaxDate() + " && patientID == " + m_patient.getId(), // filter
					null,
					"timestamp ascending", // ordering
					-1L, -1L,
					null, null, new Object[0]);

			m_guiController.getClient().sendDataRequest(dr, new DataListener() {

				public void handleData(ArrayList<Persistable> readings) {
					// On a null reply the current list is left in place. Otherwise a new list of
					// the cast results replaces it.
					if (readings != null) {
						logger.debug("Got " + readings.size() + " Readings : "
								+ CarbohydrateReadingsViewer.this.getName() + " :: " + new Date(getMinDate()) + " to "
								+ new Date(getMaxDate()));

						List<CarbohydrateReading> retrievedReadings = new LinkedList<CarbohydrateReading>();
						for (Persistable p : readings) {
							retrievedReadings.add((CarbohydrateReading) p);
						}

						m_readings = retrievedReadings;
					} else {
						logger.debug("Got null Readings : " + CarbohydrateReadingsViewer.this.getName() + " :: "
								+ new Date(getMinDate()) + " to " + new Date(getMaxDate()));
					}
					// Reached for both null and non-null replies, so the worker always resumes
					// after a reply.
					cdl.countDown();
				}

			});

			logger.debug("Waiting for Readings : " + new Date(getMinDate()) + " to " + new Date(getMaxDate()));

			try {
				cdl.await();
			} catch (InterruptedException ie) {
				// Ignore.
			}
			// Signals fetchData even when the wait was interrupted, so the caller is not left
			// blocked.
			m_cdLatch.countDown();
		}
	}
}
