/*
 * Draws basal insulin rates as a thick step line and supplies them to the table. readings is a map
 * keyed by timestamp, so plot() walks it in time order. run() fetches the chunk's range from the
 * cache. On chunk 1 it also fetches the first reading before the minimum date, and on the last
 * chunk the first reading after the maximum date, so the step line spans the viewport edges.
 * Merging removes any stored entry with the same id at any timestamp, then stores the new one
 * under its own timestamp. tidyReadings overrides the base pruning to drop entries more than 60
 * days outside the viewport.
 */
package org.galvilio.clients.chart.plotter;

import ChartDirector.Axis;
import ChartDirector.LineLayer;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.galvilio.clients.chart.MedicalTableModel;
import org.galvilio.clients.chart.Plotter;
import org.galvilio.clients.chart.renderer.ReadingRenderer;
import org.galvilio.readings.InsulinBasalReading;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.RequestType;

public class InsulinBasalReadingPlotter extends Plotter {

	private static final Logger logger = Logger.getLogger(InsulinBasalReadingPlotter.class);

	/* data */
	private SortedMap<Long, Identifiable> readings = new TreeMap<>();

	public InsulinBasalReadingPlotter() {
		super(InsulinBasalReading.class);
		setDefaultEdgeColor(0x08b000);
	}

	@Override
	public void run() {
		if(getCurrentChunk() == getFirstChunk()) {
			// This call resolves to the SortedMap overload defined below.
			readings = tidyReadings(readings);
		}

		logger.debug("Requesting data from cache.");
		long cst = getChunkStartTime();
		long cet = getChunkEndTime();

		/*
		 * SPECIAL CASE: The basal plotter gets the last entry before the start and then
		 * the last after the end as this is needed.
		 */

		// ugly but does the job
		if(cst > cet) {
			tripCDLatch();
			return;
		}

		CacheRequest req = new CacheRequest(getDataClass(), patientId, RequestType.BETWEEN_INCLUSIVE, cst, cet, this);
		client.getCache().request(req);
		synchronized(receivedChunk) {
			try {
				logger.debug("Waiting for cache response.");
				while (receivedChunk.isEmpty()) receivedChunk.wait();
			} catch(InterruptedException e) {
				logger.error("Ignored InterruptedException", e);
			}
		}
		logger.debug("Cache response recieved.");

		List<Identifiable> dataReaded = getCacheChunk().getData();

		// Chunk 1 is tested by literal number here, while the pruning above uses getFirstChunk().
		if(getCurrentChunk() == 1) { // data before shown data, used for drawing step of
										// chart
			logger.debug("Requesting data from cache. (First Before)");
			// FIRST_BEFORE passes -1 as the end bound and waits on receivedChunk the same way as
			// the main request.
			req = new CacheRequest(getDataClass(), patientId, RequestType.FIRST_BEFORE, getMinDate().getTime(), -1, this);
			client.getCache().request(req);
			synchronized(receivedChunk) {
				try {
					logger.debug("Waiting for cache response. (First Before)");
					while (receivedChunk.isEmpty()) receivedChunk.wait();
				} catch(InterruptedException e) {
					logger.error("Ignored InterruptedException", e);
				}
			}
			logger.debug("Cache response recieved (First Before).");
			// The extra readings are appended to the same list, so they go through the merge below
			// with the rest.
			dataReaded.addAll(getCacheChunk().getData());
		}
		// On a single-chunk pass, both this and the chunk 1 request run.
		if(getCurrentChunk() == getChunkCount()) {// data after shown data
			logger.debug("Requesting data from cache. (First After)");
			req = new CacheRequest(getDataClass(), patientId, RequestType.FIRST_AFTER, getMaxDate().getTime(), -1, this);
			client.getCache().request(req);
			synchronized(receivedChunk) {
				try {
					logger.debug("Waiting for cache response. (First After)");
					while (receivedChunk.isEmpty()) receivedChunk.wait();
				} catch(InterruptedException e) {
					logger.error("Ignored InterruptedException", e);
				}
			}
			logger.debug("Cache response recieved (First After).");
			dataReaded.addAll(getCacheChunk().getData());
		}

		for(Identifiable d: dataReaded) {
			InsulinBasalReading r = (InsulinBasalReading)d;

			// find equal events and delete them
			List<Identifiable> toRemove = new ArrayList<Identifiable>();
			// Matching ids are collected first and removed afterwards, so the map is not changed
			// while its values are being iterated. An entry moved to a new timestamp is thus
			// removed from its old key.
			for(Identifiable iobrr: readings.values())
				if(r.getId() == iobrr.getId())
					toRemove.add(iobrr);
			for(Identifiable iobrr: toRemove) {
				InsulinBasalReading riobrr = (InsulinBasalReading)iobrr;
				readings.remove(riobrr.getTimestamp());
			}
			// A reading with the same timestamp as another replaces it, since the map key is the
			// timestamp.
			readings.put(r.getTimestamp(), r);
		}

		logger.debug("Completed adding readings. Total readings: " + readings.size());

		tripCDLatch();
	}

	@Override
	public void plot(XYChart c, Axis a) {
		super.plot(c, a);
		if(readings == null) {
			logger.debug("plot: No readings.");
			return;
		}

		double[] x = new double[0];
		double[] y = new double[0];

		if(getVisible()) {
			// Every stored reading is plotted, including the edge readings outside the date range.
			// A visible plotter with no readings still adds an empty step layer.
			int rs = readings.size();
			logger.debug("plot: Size of array: " + rs);

			x = new double[rs];
			y = new double[rs];
			int i = 0;
			for(Map.Entry<Long, Identifiable> meio: readings.entrySet()) {
				InsulinBasalReading ibr = (InsulinBasalReading)meio.getValue();
				long ts = ibr.getTimestamp();
				if(getComparisonMode()) {
					ts -= getMinDate().getTime();
				}
				double t = Utils.chartTime(ts);
				logger.trace("reading value: " + ibr.getValue().doubleValue());
				try {
					x[i] = t;
					y[i] = ibr.getValue().doubleValue();
				} catch(ArrayIndexOutOfBoundsException e) {
					logger.debug("plot: Array Index Out of Bounds at index " + i);
					continue;
				}
				logger.trace("plot: [" + i + "] " + x[i] + " :: " + y[i] + " :: ts: " + ts + " :: metadata: "
						+ ibr.getMetadata());
				i += 1;
			}
		} else {
			logger.debug("NOT adding readings - Not visible.");
		}

		// A step line holds each value until the next timestamp, which is why the readings just
		// outside the range are fetched.
		LineLayer l = c.addStepLineLayer(y, getEdgeColor(), getLegendTitle());
		l.setXData(x);
		l.setLineWidth(3);

		l.setUseYAxis(a);
		setupLegend(l);
		setupToolTip(l);
	}

	@Override
	public void setupTable(MedicalTableModel model) {
		/* We use a TreeMap to allow easy ordered access */
		SortedMap<Date, Identifiable> holder = new TreeMap<Date, Identifiable>();
		for(Identifiable gr: readings.values()) {
			InsulinBasalReading r = (InsulinBasalReading)gr;

			Date ts = new Date(r.getTimestamp());
			// The edge readings fetched outside the minimum and maximum dates are left out of the
			// table; the bounds themselves are kept.
			if(ts.before(getMinDate()) || ts.after(getMaxDate())) {
				continue;
			}

			if(getComparisonMode()) {
				ts = new Date(ts.getTime() - getMinDate().getTime());
			}
			holder.put(ts, r);
		}

		model.addColumn(getTitle(), getDataClass(), new ReadingRenderer(), holder);
	}

	/**
	 * Returns null for null input. Otherwise it removes entries in place and returns the same map.
	 */
	protected SortedMap<Long, Identifiable> tidyReadings(SortedMap<Long, Identifiable> input) {
		if(input == null) {
			return null;
		}

		// 60 * 24 * 60 * 60 = 5184000 fits in an int before the long multiply, giving 5184000000
		// ms, which is 60 days.
		final long twoMonthMs = 60 * 24 * 60 * 60 * 1000L;
		// dedicated holder to avoid concurrent modification exception
		List<Long> toRemove = new ArrayList<Long>();

		for(Identifiable meio: input.values()) {
			// Entries 61 days before the viewport start are removed; entries 59 days before it are
			// kept. The end bound works the same way after the viewport end.
			if(meio.getTimestamp() < definition.getViewPortStartDate().getTime() - twoMonthMs) {
				toRemove.add(meio.getTimestamp());
			}

			if(meio.getTimestamp() > definition.getViewPortEndDate().getTime() + twoMonthMs) {
				toRemove.add(meio.getTimestamp());
			}
		}
		// Keys are removed after the scan, since removing during it would break iteration over
		// values().
		for(Long tr: toRemove) {
			input.remove(tr);
		}
		return input;
	}
}
