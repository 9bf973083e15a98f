/*
 * Draws daily basal insulin totals into a layer supplied by the caller and supplies them to the
 * table. run() is synchronized on the plotter. It fetches one chunk from the cache, waits on
 * receivedChunk, and merges by id, replacing a match in place or appending. plot() moves each
 * timestamp back by 24 hours less one minute, drops negative totals and trims the arrays to the
 * points kept. setupTooltip switches between time-only and date labels for comparison mode.
 * setupTable lists totals within the date range at their unshifted timestamps, using a one-decimal
 * renderer.
 */
package org.galvilio.clients.chart.plotter;

import ChartDirector.Axis;
import ChartDirector.Layer;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.galvilio.clients.chart.ChartUtils;
import org.galvilio.clients.chart.MedicalTableModel;
import org.galvilio.clients.chart.Plotter;
import org.galvilio.clients.chart.renderer.ReadingRenderer1DP;
import org.galvilio.readings.InsulinBasalDailyTotalReading;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.RequestType;

public class InsulinBasalDailyTotalReadingPlotter extends Plotter {

	private static final Logger logger = Logger.getLogger(InsulinBasalDailyTotalReadingPlotter.class);

	/* data */
	private List<Identifiable> readings = new ArrayList<Identifiable>();

	public InsulinBasalDailyTotalReadingPlotter() {
		super(InsulinBasalDailyTotalReading.class);
		setDefaultEdgeColor(0xcc0000);
		setDefaultFillColor(0xcc0000);
	}

	@Override
	public synchronized void run() {
		if(getCurrentChunk() == getFirstChunk()) {
			// Pruning happens only on the first chunk, before any merge.
			readings = tidyReadings(readings);
		}

		logger.debug("Requesting data from cache.");
		long cst = getChunkStartTime();
		long cet = getChunkEndTime();
		// ugly but does the job
		if(cst > cet) {
			// empty chunk??
			tripCDLatch();
			// The latch was already tripped above, so even an empty chunk releases whoever waits
			// on it.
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

		for(Identifiable d: cr) {
			boolean replacedReading = false;
			// Scanning from the end replaces the last reading with a matching id at its current
			// position, keeping list order. Only that one is replaced; an unmatched reading is
			// appended.
			for(int i = readings.size() - 1; i >= 0; i -= 1) {
				if(d.getId() == readings.get(i).getId()) {
					readings.set(i, d);
					replacedReading = true;
					break;
				}
			}
			if(!replacedReading) {
				readings.add(d);
			}
		}

		tripCDLatch();
	}

	@Override
	public void plot(XYChart c, Layer l, Axis a) {
		logger.debug("BASAL PLOT");
		super.plot(c, l, a);
		if(readings == null) {
			logger.debug("plot: No readings.");
			return;
		}
		double[] x = new double[0];
		double[] y = new double[0];

		if(getVisible()) {
			// No early return on zero readings here: an empty data set is still added, unlike the
			// other plotters.
			int rs = readings.size();
			x = new double[rs];
			y = new double[rs];

			// 86400000 - 60000 = 86340000 ms, which is 23 h 59 min. A total stamped at 00:00 is
			// therefore plotted at 00:01 on the previous day.
			long minus24hCorrection = 86400000L - 60000L;
			int i = 0;
			for(Identifiable reading: readings) {
				InsulinBasalDailyTotalReading ibr = (InsulinBasalDailyTotalReading)reading;
				long ts = ibr.getTimestamp() - minus24hCorrection;
				if(getComparisonMode()) {
					ts -= getMinDate().getTime();
				}
				double t = Utils.chartTime(ts);
				// negative totals are skipped
				if(ibr.getValue().doubleValue() >= 0.0) {
					x[i] = t;
					y[i] = ibr.getValue().doubleValue();
					i += 1;
				}
				logger.debug("added basal: " + ibr);
				// Logs the last kept point, which is an earlier reading when the current one was
				// skipped.
				if(i > 0) {
					logger.debug(" - x = " + x[i - 1] + ", y = " + y[i - 1]);
				}

			}
			// Trims to the i kept points: 5 readings with one negative give arrays of length 4.
			x = Arrays.copyOf(x, i);
			y = Arrays.copyOf(y, i);

		} else {
			logger.debug("NOT adding readings - Not visible.");
		}

		// Both the data fill and edge color are defaultFillColor. getEdgeColor() sets the data
		// set's main color, and the layer is bound to axis a.
		l.addDataSet(y, getEdgeColor(), getLegendTitle()).setDataColor(defaultFillColor, defaultFillColor);
		l.setXData(x);
		l.setUseYAxis(a);
		setupLegend(l);
		setupToolTip(l);
	}

	@Override
	protected void setupToolTip(Layer l) {
		if(getComparisonMode()) {
			// In comparison mode x holds offsets, so only the time is shown and the minimum date
			// is appended as text.
			String otherDate = Utils.formatDate(getMinDate());
			l.setHTMLImageMap("", "", "title='{dataSetName}: {value} - {x|"
					+ ChartUtils.getLocaleMediumTimeFormat() + "} - " + otherDate + "'");
		} else {
			l.setHTMLImageMap("", "", "title='{dataSetName}: {value} - {x|"
					+ ChartUtils.getLocaleMediumDateFormat() + "}'");
		}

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
		for(Identifiable gr: readings) {
			InsulinBasalDailyTotalReading r = (InsulinBasalDailyTotalReading)gr;

			// The table uses the raw timestamp, without the 23 h 59 min shift that plot applies.
			Date ts = new Date(r.getTimestamp());
			if(ts.before(getMinDate()) || ts.after(getMaxDate())) {
				continue;
			}

			if(getComparisonMode()) {
				ts = new Date(ts.getTime() - getMinDate().getTime());
			}
			holder.put(ts, r);
		}

		model.addColumn(getTitle(), getDataClass(), new ReadingRenderer1DP(), holder);
	}

}
