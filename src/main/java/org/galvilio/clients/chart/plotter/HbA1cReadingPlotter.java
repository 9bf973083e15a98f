/*
 * Draws HbA1c readings as a scatter series on the axis passed in and supplies them to the table.
 * run() fetches one chunk's readings from the cache, waiting on receivedChunk. It then merges them
 * into readings by id and trips the latch. plot() maps readings to x/y, shifting times to offsets
 * from the minimum date in comparison mode. setupTable builds a date-ordered map of the readings
 * that fall within the minimum and maximum dates.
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
import org.galvilio.readings.HbA1cReading;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.RequestType;

public class HbA1cReadingPlotter extends Plotter {

	private static final Logger logger = Logger.getLogger(HbA1cReadingPlotter.class);

	/* data */
	private List<Identifiable> readings = new ArrayList<Identifiable>();

	public HbA1cReadingPlotter() {
		super(HbA1cReading.class);
		setDefaultFillColor(0xFF0000);
		setDefaultEdgeColor(0xFF0000);
	}

	@Override
	public void plot(XYChart c, Axis a) {
		super.plot(c, a);
		if(readings == null) {
			logger.debug("plot: No readings.");
			return;
		}
		// Empty arrays keep the layer and legend when hidden; a visible plotter with no readings
		// returns at the check below and adds no layer.
		double[] x = new double[0];
		double[] y = new double[0];

		if(getVisible()) {
			logger.debug("Adding " + readings.size() + " HbA1c readings");

			int rs = readings.size();
			if(rs < 1) {
				logger.debug("No readings in date range!");
				return;
			}
			x = new double[rs];
			y = new double[rs];

			int i = 0;
			for(Identifiable reading: readings) {
				HbA1cReading hbr = (HbA1cReading)reading;
				long ts = hbr.getTimestamp();
				// Comparison mode plots offsets from getMinDate(); a reading 86400000 ms after it
				// lands at chartTime(86400000).
				if(getComparisonMode()) {
					ts -= getMinDate().getTime();
				}
				x[i] = Utils.chartTime(ts);
				y[i] = hbr.getValue().doubleValue();
				i += 1;
			}

		} else {
			logger.debug("NOT adding readings - Not visible.");
		}

		// shape 7 is the ChartDirector symbol id used for HbA1c points
		LineLayer l = c.addScatterLayer(x, y, getLegendTitle(), 7,
				(int)(symbolSize * 1.3), getFillColor(), getEdgeColor());
		// The layer just added uses symbolSize scaled by 1.3 and truncated: 10 gives 13, and 7
		// gives 9.1, so 9.
		setupLegend(l);
		l.setUseYAxis(a);
		setupToolTip(l);
	}

	@Override
	public void run() {
		if(getCurrentChunk() == getFirstChunk()) {
			// Only the first chunk prunes existing readings, before merging starts.
			readings = tidyReadings(readings);
		}

		logger.debug("Requesting data from cache.");
		long cst = getChunkStartTime();
		long cet = getChunkEndTime();

		// ugly but does the job
		if(cst > cet) {
			// Tripped even when no request is sent, so each run ends by tripping the latch.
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

		List<Identifiable> cr = getCacheChunk().getData();
		// Each received reading removes every stored reading with the same id and is then
		// appended, so a re-fetch replaces rather than duplicates.
		for(Identifiable d: cr) {
			Iterator<Identifiable> it = readings.iterator();
			while(it.hasNext()) {
				Identifiable no = it.next();
				if(d.getId() == no.getId()) {
					it.remove();
				}
			}
			readings.add(d);
		}

		logger.debug("Processed " + cr.size() + " readings");

		tripCDLatch();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.galvilio.clients.chart.Plotter#setupTable(org.galvilio.clients.chart.
	 * MedicalTableModel)
	 */
	@Override
	public void setupTable(MedicalTableModel model) {
		/* We use a TreeMap to allow easy ordered access */
		SortedMap<Date, Identifiable> holder = new TreeMap<Date, Identifiable>();
		// Readings outside the range are skipped. before and after are strict, so readings exactly
		// at the minimum or maximum date are kept.
		for(Identifiable gr: readings) {
			HbA1cReading r = (HbA1cReading)gr;

			Date ts = new Date(r.getTimestamp());
			if(ts.before(getMinDate()) || ts.after(getMaxDate())) {
				continue;
			}

			if(getComparisonMode()) {
				ts = new Date(ts.getTime() - getMinDate().getTime());
			}
			// Keys are dates, so two readings with the same millisecond timestamp keep only the
			// later-iterated one.
			holder.put(ts, r);
		}

		model.addColumn(getTitle(), HbA1cReading.class, new ReadingRenderer(), holder);
	}
}
