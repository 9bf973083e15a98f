/*
 * Plots carbohydrate readings as a scatter series and supplies the in-range ones to the data
 * table. run fetches one time chunk per call from the cache, blocking until the response arrives,
 * and merges it into a list de-duplicated by id; plot and setupTable then read that list. The flow
 * matches the blood glucose reading plotter, but without HI/LO codes or a profile request.
 */
package org.galvilio.clients.chart.plotter;

import ChartDirector.Axis;
import ChartDirector.LineLayer;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.galvilio.clients.chart.MedicalTableModel;
import org.galvilio.clients.chart.Plotter;
import org.galvilio.clients.chart.renderer.ReadingRenderer;
import org.galvilio.readings.CarbohydrateReading;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.RequestType;

public class CarbohydrateReadingPlotter extends Plotter {

	private static final Logger logger = Logger.getLogger(CarbohydrateReadingPlotter.class);

//	The readings that have been received from the cache (including data outside visible date range)
	private List<Identifiable> readings = new ArrayList<Identifiable>();

	public CarbohydrateReadingPlotter() {
		super(CarbohydrateReading.class);
		setDefaultFillColor(0x00ffff);
		setDefaultEdgeColor(0x000000);
	}

	public void plot(XYChart c, Axis xAxis) {

		super.plot(c, xAxis);

		if (readings == null) {
			logger.debug("plot: No readings.");
			return;
		}

		double[] dateData = new double[0];
		double[] chartValues = new double[0];

		if (getVisible()) {

			logger.debug("Adding " + readings.size() + " readings");

			int numberOfReadings = readings.size();

			// With no readings, plot returns before adding any layer, whereas when not visible an
			// empty layer is still added under the legend title.
			if (numberOfReadings < 1) {
				logger.debug("No readings in date range!");
				return;
			}

			dateData = new double[numberOfReadings];
			chartValues = new double[numberOfReadings];

			int i = 0;
			Iterator iter = readings.iterator();
			while (iter.hasNext()) {

				CarbohydrateReading reading = (CarbohydrateReading) iter.next();

				long timestamp = reading.getTimestamp();

				// Comparison mode shifts x to the offset from the min date, the same rule
				// setupTable applies to its keys.
				if (getComparisonMode())
					timestamp -= getMinDate().getTime();

				dateData[i] = Utils.chartTime(timestamp);
				chartValues[i] = reading.getValue().doubleValue();

				i++;
			}
		} else
			logger.debug("NOT adding readings - Not visible.");
			
		// Symbol type 1, which addLegendEntry also uses, keeps the legend symbol the same as the
		// plotted points.
		LineLayer lineLayer = c.addScatterLayer(dateData, chartValues, getLegendTitle(), 1, (int) (symbolSize * 1.3), getFillColor(), getEdgeColor());
		setupLegend(lineLayer);
		lineLayer.setUseYAxis(xAxis);
		setupToolTip(lineLayer);
	}

	public void addLegendEntry(XYChart c, String legendTitle) {
		logger.debug("Adding legend entry: " + legendTitle);
		c.addScatterLayer(new double[0], new double[0], legendTitle, 1, (int) (symbolSize * 1.3), getFillColor(), getEdgeColor());
	}

	public void run() {

		// Tidying happens once per pass, on the first chunk, before any new data is merged.
		if (getCurrentChunk() == getFirstChunk())
			readings = tidyReadings(readings);

		logger.debug("Requesting data from cache.");

		long t1 = getChunkStartTime();
		long t2 = getChunkEndTime();

		// An empty or inverted span has nothing to request, but the latch is still tripped, as at
		// the end of run.
		if (t1 > t2) {
			tripCDLatch();
			return;
		}
		
		CacheRequest cr = new CacheRequest(getDataClass(), patientId, RequestType.BETWEEN_INCLUSIVE, t1, t2, this);
		client.getCache().request(cr);

		synchronized (receivedChunk) {
			try {
				logger.debug("Waiting for cache response.");
				while (receivedChunk.isEmpty()) receivedChunk.wait();
			} catch (InterruptedException ie) {
				logger.error("Ignored InterruptedException", ie);
			}
		}

		logger.debug("Cache response recieved.");

		List cachedReadings = getCacheChunk().getData();

		Iterator i = cachedReadings.iterator();
		while (i.hasNext()) {

			Identifiable reading = (Identifiable) i.next();

			Iterator iter = readings.iterator();
			while (iter.hasNext()) {
				Identifiable existing = (Identifiable) iter.next();
				// Drops any earlier copy with the same id, so the reading appended below replaces
				// it.
				if (reading.getId() == existing.getId())
					iter.remove();
			}
			
			readings.add(reading);
		}

		logger.debug("Processed " + cachedReadings.size() + " readings");

		tripCDLatch();
	}

	public void setupTable(MedicalTableModel model) {

		SortedMap sm = new TreeMap();

		Iterator iter = readings.iterator();
		while (iter.hasNext()) {
			CarbohydrateReading reading = (CarbohydrateReading) iter.next();

			Date readingDate = new Date(reading.getTimestamp());

			// Readings outside the visible range stay in the list but are left out of the table;
			// both bounds are inclusive.
			if (!(readingDate.before(getMinDate()) || readingDate.after(getMaxDate()))) {
				if (getComparisonMode())
					readingDate = new Date(readingDate.getTime() - getMinDate().getTime());
				sm.put(readingDate, reading);
			}
		}
		// A fresh ReadingRenderer is created on each call to setupTable.
		model.addColumn(getTitle(), getDataClass(), new ReadingRenderer(), sm);
	}
}
