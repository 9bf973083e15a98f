/*
 * Plots a patient's blood glucose readings as a scatter series and supplies the in-range ones to
 * the data table. run fetches one time chunk per call from the cache, blocking until the response
 * arrives, and merges the readings into a list de-duplicated by id. On the last chunk it also
 * fetches the latest blood glucose profile before the max date and hands it to the table renderer.
 * plot turns the list into x and value arrays, with a per-point HI/LO code and label for tooltips,
 * and setupTable keys the in-range readings by date.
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
import org.galvilio.clients.chart.ChartUtils;
import org.galvilio.clients.chart.MedicalTableModel;
import org.galvilio.clients.chart.Plotter;
import org.galvilio.clients.chart.renderer.BloodGlucoseReadingRenderer;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.shared.BloodGlucoseProfile;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.cache.CacheChunk;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.CacheResponseListener;
import org.galvilio.shared.cache.RequestType;

public class BloodGlucoseReadingPlotter extends Plotter implements CacheResponseListener {

	private static final Logger logger = Logger.getLogger(BloodGlucoseReadingPlotter.class);

	/**
	 * Codes stored per point in the first extra field: 0 for a normal reading, 1 for HI, 2 for LO.
	 */
	private static final double hiloNONE = 0d;
	private static final double hiloHI = 1d;
	private static final double hiloLO = 2d;

//	The readings that have been received from the cache (including data outside visible date range)
	private List<Identifiable> readings = new ArrayList<Identifiable>();

	/**
	 * Shared between run, which sets its profile on the last chunk, and setupTable, which passes
	 * it to the table column; one instance serves the plotter for its whole life.
	 */
	private BloodGlucoseReadingRenderer bgRenderer = new BloodGlucoseReadingRenderer();

	public BloodGlucoseReadingPlotter() {
		super(BloodGlucoseReading.class);
		setDefaultFillColor(0xff0000);
		setDefaultEdgeColor(0xff0000);
	}

	public void plot(XYChart c, Axis xAxis) {

		super.plot(c, xAxis);

		if (readings == null) {
			logger.debug("plot: No readings.");
			return;
		}

		double[] dateData = new double[0];
		double[] chartValues = new double[0];
		double[] data1 = new double[0];
		String[] data1String = new String[0];

		if (getVisible()) {

			logger.debug("Adding " + readings.size() + " blood glucose readings");

			int numberOfReadings = readings.size();

			if (numberOfReadings < 1) {
				logger.debug("No BGRs in date range!");
				return;
			}

			dateData = new double[numberOfReadings];
			chartValues = new double[numberOfReadings];
			data1 = new double[numberOfReadings];
			data1String = new String[numberOfReadings];

			int i = 0;
			Iterator iter = readings.iterator();
			while (iter.hasNext()) {
	
				BloodGlucoseReading reading = (BloodGlucoseReading) iter.next();
				long timestamp = reading.getTimestamp();

				// In comparison mode x is the offset from the min date rather than the absolute
				// time, the same shift setupTable applies to its keys.
				if (getComparisonMode())
					timestamp -= getMinDate().getTime();
				
				dateData[i] = Utils.chartTime(timestamp);
				chartValues[i] = reading.getValue().doubleValue();
				data1[i] = hiloNONE;
				// The label defaults to the numeric value; HI is checked before LO, so a reading
				// flagged as both is labelled HI.
				data1String[i] = String.valueOf(chartValues[i]);

				if (reading.isHigh()) {
					data1[i] = hiloHI;
					data1String[i] = "HI";
				} else if (reading.isLow()) {
					data1[i] = hiloLO;
					data1String[i] = "LO";
				}

				i++;
			}
		} else
			logger.debug("Not adding readings - not visible.");

		// When not visible the arrays stay empty, yet the layer is still added under the legend
		// title. Symbol type 2 at 1.3 times symbolSize matches addLegendEntry.
		LineLayer bgLayer = c.addScatterLayer(dateData, chartValues, getLegendTitle(), 2, (int) (symbolSize * 1.3), getFillColor(), getEdgeColor());
		// Extra fields are numbered in the order they are added: the codes become field0 and the
		// labels field1, which the tooltip templates below read as {field1}.
		bgLayer.addExtraField(data1);
		bgLayer.addExtraField(data1String);
		setupLegend(bgLayer);
		bgLayer.setUseYAxis(xAxis);

		// Comparison-mode x values are offsets, so the tooltip formats x with the time format only
		// and appends the formatted min date.
		if (getComparisonMode()) {
			String minDate = Utils.formatDate(getMinDate());
			bgLayer.setHTMLImageMap("", "", "title='{dataSetName}: {field1} - {x|" + ChartUtils.getLocaleMediumTimeFormat() + "} - " + minDate + "'");
		} else
			bgLayer.setHTMLImageMap("", "", "title='{dataSetName}: {field1} - {x|" + ChartUtils.getLocaleMediumDateFormat() + " " + ChartUtils.getLocaleMediumTimeFormat() + "}'");
	}

	public void run() {

		if (getCurrentChunk() == getFirstChunk())
			readings = tidyReadings(readings);

		logger.debug("Requesting data from cache.");

		long t1 = getChunkStartTime();
		long t2 = getChunkEndTime();

		if (t1 > t2) {
			tripCDLatch();
			return;
		}

		CacheRequest cr1 = new CacheRequest(getDataClass(), patientId, RequestType.BETWEEN_INCLUSIVE, t1, t2, this);
		client.getCache().request(cr1);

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
				// Matching ids are removed before appending, so a later copy of a reading replaces
				// the earlier one and moves to the end of the list.
				if (reading.getId() == existing.getId())
					iter.remove();
			}

			readings.add(reading);
		}

		logger.debug("Processed " + cachedReadings.size() + " readings");

		if (getCurrentChunk() == getLastChunk()) {

//  Load the last profile before the max date (used for BG Reading Table Renderer)
			logger.debug("Requesting data from cache. (4)");

			CacheRequest cr4 = new CacheRequest(BloodGlucoseProfile.class, patientId, RequestType.FIRST_BEFORE, getMaxDate().getTime(), -1L, this);
			client.getCache().request(cr4);

			synchronized (receivedChunk) {
				try {
					logger.debug("Waiting for cache response. (4)");
					while (receivedChunk.isEmpty()) receivedChunk.wait();
				} catch (InterruptedException ie) {
					logger.error("Ignored InterruptedException", ie);
				}
			}

			logger.debug("Cache response recieved (4).");

			CacheChunk cc = getCacheChunk();
			List profiles = cc.getData();
			// An empty response leaves the renderer's previous profile in place and is only
			// logged.
			if (profiles.size() > 0)
				bgRenderer.setProfile((BloodGlucoseProfile) profiles.get(0));
			else {
				logger.debug("ERROR: No BG Profile returned for BG Reading Table Renderer");
				logger.debug("Request: " + cc.getRequest());
			}
		}
		tripCDLatch();
	}

	public void setupTable(MedicalTableModel model) {

		SortedMap sm = new TreeMap();

		Iterator iter = readings.iterator();
		while (iter.hasNext()) {
			BloodGlucoseReading reading = (BloodGlucoseReading) iter.next();

			Date readingDate = new Date(reading.getTimestamp());

			// The bounds are inclusive, so a reading exactly at the min or max date is kept;
			// readings with equal dates collapse to the last one in list order.
			if (!(readingDate.before(getMinDate()) || readingDate.after(getMaxDate()))) {
				if (getComparisonMode())
					readingDate = new Date(readingDate.getTime() - getMinDate().getTime());
				sm.put(readingDate, reading);
			}
		}
		model.addColumn(getTitle(), getDataClass(), bgRenderer, sm);
	}

	public void addLegendEntry(XYChart c, String legendTitle) {
		logger.debug("Adding legend entry: " + legendTitle);
		// Adds a scatter layer with no points, so the legend shows the same symbol as the one plot
		// draws.
		c.addScatterLayer(new double[0], new double[0], legendTitle, 2, (int) (symbolSize * 1.3), getFillColor(), getEdgeColor());
	}
}
