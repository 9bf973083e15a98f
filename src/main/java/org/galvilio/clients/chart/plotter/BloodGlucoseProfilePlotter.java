/*
 * Draws a patient's blood glucose profiles as a shaded band between each profile's maximum and
 * minimum level. The band is held flat until the next profile. run is called once per time chunk:
 * it requests that chunk's profiles from the cache, blocks until the response arrives, and merges
 * them into the time-ordered readings map. On chunk 1 it also fetches the first profile after the
 * max date, and on the final chunk the last one before the min date. plot later turns the map into
 * x, min and max arrays and fills between the two resulting lines.
 */
package org.galvilio.clients.chart.plotter;

import ChartDirector.Axis;
import ChartDirector.Chart;
import ChartDirector.LineLayer;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.galvilio.clients.chart.Plotter;
import org.galvilio.shared.BloodGlucoseProfile;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.InvalidTimeSpanException;
import org.galvilio.shared.cache.RequestType;

public class BloodGlucoseProfilePlotter extends Plotter {

	private static final Logger logger = Logger.getLogger(BloodGlucoseProfilePlotter.class);
	
	//	The readings that have been received from the cache (including data outside visible date range)
	private TreeMap<Date, BloodGlucoseProfile> readings = new TreeMap<Date, BloodGlucoseProfile>();

	public BloodGlucoseProfilePlotter() {
		super(BloodGlucoseProfile.class);
	}

	public void run() throws InvalidTimeSpanException {

		//	Clean up the readings treemap when we're going to re-populate it
		if (getCurrentChunk() == getFirstChunk())
			readings = tidyReadings(readings);

		logger.debug("Requesting data from cache.");

		long t1 = getChunkStartTime();
		long t2 = getChunkEndTime();

		// An empty or inverted span requests nothing but still trips the latch, as the normal path
		// does at the end of run.
		if (t1 > t2) {
			tripCDLatch();
			return;
		}

		CacheRequest cr = new CacheRequest(getDataClass(), patientId, RequestType.BETWEEN_INCLUSIVE, t1, t2, this);
		client.getCache().request(cr);

		// The while loop waits again after a spurious wake-up; an interrupt is only logged, and
		// run then carries on to read the chunk.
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

		// The extra profile after the max date gives the band a value at the right edge, and the
		// one before the min date a value at the left edge; a single chunk fetches both.
		if (getCurrentChunk() == 1) {
			
			//	On chunk 1, also load the first profile after the max date
			logger.debug("Requesting data from cache. (2)");

			CacheRequest cr2 = new CacheRequest(getDataClass(), patientId, RequestType.FIRST_AFTER, getMaxDate().getTime(), -1L, this);
			client.getCache().request(cr2);

			synchronized (receivedChunk) {
				try {
					logger.debug("Waiting for cache response. (2)");
					while (receivedChunk.isEmpty()) receivedChunk.wait();
				} catch (InterruptedException ie) {
					logger.error("Ignored InterruptedException", ie);
				}
			}

			logger.debug("Cache response recieved (2).");

			cachedReadings.addAll(getCacheChunk().getData());
			
		}
		if (getCurrentChunk() == getChunkCount()) {
			
			//	On the final chunk, also load the most recent profile before the min date
			logger.debug("Requesting data from cache. (3)");

			CacheRequest cr3 = new CacheRequest(getDataClass(), patientId, RequestType.FIRST_BEFORE, getMinDate().getTime(), -1L, this);
			client.getCache().request(cr3);

			synchronized (receivedChunk) {
				try {
					logger.debug("Waiting for cache response. (2)");
					while (receivedChunk.isEmpty()) receivedChunk.wait();
				} catch (InterruptedException ie) {
					logger.error("Ignored InterruptedException", ie);
				}
			}

			logger.debug("Cache response recieved (2).");

			cachedReadings.addAll(getCacheChunk().getData());
		}

		//	Process data from response
		Iterator iter = cachedReadings.iterator();
		// A profile fetched again with the same timestamp, for instance by an earlier chunk,
		// overwrites its entry instead of being added twice.
		while (iter.hasNext()) {
			BloodGlucoseProfile profile = (BloodGlucoseProfile) iter.next();
			readings.put(new Date(profile.getTimestamp()), profile);
		}
		tripCDLatch();
	}

	public void plot(XYChart c, Axis xAxis) {

		if (getCurrentChunk() != getLastChunk()) {
		}

		super.plot(c, xAxis);

		if (!getVisible()) {
			logger.debug("NOT adding readings - not visible.");
			return;
		}

		if (readings.size() == 0) {
			logger.debug("plot: readings.size() == 0");
			return;
		}

		logger.debug(readings.size() + " BG profiles being added");

		// Each profile gives two points at its own time, plus one leading point at the first
		// profile and one trailing point at the max date, so 3 profiles give 8 entries.
		int arraySize = (readings.size() * 2) + 2;
		logger.debug("Array size: " + arraySize);

		double[] dateData = new double[arraySize];
		double[] chartValuesMin = new double[arraySize];
		double[] chartValuesMax = new double[arraySize];

		BloodGlucoseProfile reading = (BloodGlucoseProfile) readings.firstEntry().getValue();
		logger.debug("BGP: index: " + 0 + " :: date: " + getMinDate() + " :: min: " + chartValuesMin[0] + " :: max: " + chartValuesMax[0]);

		// chartTime2 takes seconds since the epoch, hence the division of the millisecond
		// timestamps by 1000. The band's left edge is the earliest fetched profile's time, not the
		// min date.
		double minTime = Chart.chartTime2( (int) ((long) reading.getTimestamp() / 1000) );
		double maxTime = Chart.chartTime2( (int) ((long) getMaxDate().getTime() / 1000) );
		dateData[0] = minTime;
		chartValuesMin[0] = getMinimumBGL(reading);
		chartValuesMax[0] = getMaximumBGL(reading);

		reading = (BloodGlucoseProfile) readings.lastEntry().getValue();
		dateData[arraySize - 1] = maxTime;
		chartValuesMin[arraySize - 1] = getMinimumBGL(reading);
		chartValuesMax[arraySize - 1] = getMaximumBGL(reading);
		logger.debug("BGP: index: " + (arraySize - 1) + " :: date: " + getMaxDate() + " :: min: " + chartValuesMin[arraySize - 1] + " :: max: " + chartValuesMax[arraySize - 1]);

		// With profiles A at t=10 and B at t=20, arraySize is 6. Index 0 is (10, A); A adds (10,
		// A) twice; B adds (20, A) then (20, B); index 5 is (maxTime, B). The repeated x with the
		// old then the new levels draws a vertical step.
		if (arraySize > 2) {

			int i = 1;
			BloodGlucoseProfile prevReading = (BloodGlucoseProfile) readings.firstEntry().getValue();

			Iterator iter = readings.values().iterator();
			while (iter.hasNext() && i < arraySize) {

				reading = (BloodGlucoseProfile) iter.next();

				double dt = Chart.chartTime2( (int) (reading.getTimestamp() / 1000) );

				// minTime comes from the first profile, so only the upper clamp can move a point
				// here; it pulls the profile fetched after the max date back to the right edge.
				if (dt < minTime)
					dt = minTime;

				if (dt > maxTime)
					dt = maxTime;

				dateData[i] = dt;
				chartValuesMin[i] = getMinimumBGL(prevReading);
				chartValuesMax[i] = getMaximumBGL(prevReading);

				logger.debug("BGP: index: " + i + " :: date: " + new Date(reading.getTimestamp()) + " :: min: " + chartValuesMin[i] + " :: max: " + chartValuesMax[i]);

				i++;

				if (i < arraySize) {
					dateData[i] = dt;
					chartValuesMin[i] = getMinimumBGL(reading);
					chartValuesMax[i] = getMaximumBGL(reading);
					logger.debug("BGP: index: " + i + " :: date: " + new Date(reading.getTimestamp()) + " :: min: " + chartValuesMin[i] + " :: max: " + chartValuesMax[i]);
					i++;
				}

				prevReading = reading;
			}
		}

		LineLayer minLayer = c.addLineLayer2();
		minLayer.addDataSet(chartValuesMax, 0xff0000);
		minLayer.addDataSet(chartValuesMin, 0xff0000);
		minLayer.setXData(dateData);
		minLayer.setUseYAxis(xAxis);
		setupLegend(minLayer);

		//	Semi-transparent red fill between the max and min lines
		int shadeColour = 0xc0ff0000;
		c.addInterLineLayer(minLayer.getLine(0), minLayer.getLine(1), shadeColour, shadeColour);
	}

	/**
	 * Falls back to the maximum, then to 0.0, so a profile with only one bound draws a zero-height
	 * band at that level; getMaximumBGL mirrors this with the roles swapped.
	 */
	private Double getMinimumBGL(BloodGlucoseProfile profile) {
		if (profile.getMinimumBGL() == null) {
			if (profile.getMaximumBGL() != null) {
				return profile.getMaximumBGL().getValue().doubleValue();
			} else {
				return 0.0;
			}
		} else {
			return profile.getMinimumBGL().getValue().doubleValue();
		}
	}

	private double getMaximumBGL(BloodGlucoseProfile profile) {
		if (profile.getMaximumBGL() == null) {
			if (profile.getMinimumBGL() != null) {
				return profile.getMinimumBGL().getValue().doubleValue();
			} else {
				return 0.0;
			}
		} else {
			return profile.getMaximumBGL().getValue().doubleValue();
		}
	}

	/**
	 * Drops profiles lying more than 60 days (5,184,000,000 ms) outside the view port on either
	 * side and returns the same map it was given, or null for null.
	 */
	protected TreeMap<Date, BloodGlucoseProfile> tidyReadings(TreeMap<Date, BloodGlucoseProfile> reads) {

		if (reads == null)
			return null;

		List<Date> delDates = new ArrayList<Date>();

		Iterator iter = reads.values().iterator();
		while (iter.hasNext()) {

			Identifiable i = (Identifiable) iter.next();

			//	Drop readings more than 60 days outside the view port
			if (i.getTimestamp() < definition.getViewPortStartDate().getTime() - 5184000000L)
				delDates.add(new Date(i.getTimestamp()));

			if (i.getTimestamp() > definition.getViewPortEndDate().getTime() + 5184000000L)
				delDates.add(new Date(i.getTimestamp()));
		}

		// Keys are removed only after the loop, because removing from the map while iterating its
		// values view would throw ConcurrentModificationException; each key is rebuilt from the
		// timestamp, just as run keys the map.
		iter = delDates.iterator();
		while (iter.hasNext())
			reads.remove((Date) iter.next());

		return reads;
	}
}
