/*
 * Loads daily insulin bolus totals from the cache one time chunk at a time and draws them as a
 * data set on a chart layer, and also as a table column. Each run call asks the cache for the
 * readings between the current chunk's start and end, blocks on receivedChunk until the answer
 * arrives, merges the answer into the readings list by id, then trips the latch. The readings list
 * is the state that run builds up and that plot and setupTable read. Totals are drawn nearly a day
 * earlier than their timestamps, and negative totals are left out.
 */
package org.galvilio.clients.chart.plotter;

import ChartDirector.Axis;
import ChartDirector.DataSet;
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
import org.galvilio.readings.InsulinBolusDailyTotalReading;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.RequestType;

/**
 * Plots insulin bolus daily total readings.
 */
public class InsulinBolusDailyTotalReadingPlotter extends Plotter {

    private static final Logger logger = Logger.getLogger(InsulinBolusDailyTotalReadingPlotter.class);

    /**
     * Built up across chunks by run and read by plot and setupTable; on the first chunk it is
     * replaced by whatever tidyReadings returns.
     */
    private List<Identifiable> readings = new ArrayList<>();

    public InsulinBolusDailyTotalReadingPlotter() {
        super(InsulinBolusDailyTotalReading.class);
        setDefaultEdgeColor(0x00CC00);
        setDefaultFillColor(0x00CC00);
    }

    /**
     * Synchronized, so two runs on the same plotter cannot merge into the readings list at the
     * same time.
     */
    public synchronized void run() {
        // Only the first chunk passes the list through tidyReadings; later chunks add to the list
        // that call returned.
        if (getCurrentChunk() == getFirstChunk()) {
            readings = tidyReadings(readings);
        }
        logger.debug("Requesting data from cache.");
        long chunkStartTime = getChunkStartTime();
        long chunkEndTime = getChunkEndTime();
        // An empty chunk range requests nothing, but the latch is still tripped so that whatever
        // waits on this chunk is released.
        if (chunkStartTime > chunkEndTime) {
            tripCDLatch();
            return;
        }
        CacheRequest request = new CacheRequest(getDataClass(), patientId, RequestType.BETWEEN_INCLUSIVE, chunkStartTime, chunkEndTime, this);
        client.getCache().request(request);
        // The loop waits on the receivedChunk monitor until it is non-empty, which also covers
        // spurious wakeups; an interrupt is logged and the method goes on.
        synchronized (receivedChunk) {
            try {
                logger.debug("Waiting for cache response.");
                while (receivedChunk.isEmpty()) receivedChunk.wait();
            } catch (InterruptedException e) {
                logger.error("Ignored InterruptedException", e);
            }
        }
        logger.debug("Cache response recieved.");
        // Merge by id: the list is scanned from the end and the first match is replaced in place,
        // otherwise the reading is appended. With ids [3, 5], a new 5 replaces index 1 and a new 7
        // becomes index 2.
        for (Identifiable newReading : (List<Identifiable>) (List) getCacheChunk().getData()) {
            boolean foundMatch = false;
            for (int i = readings.size() - 1; i >= 0; i--) {
                if (newReading.getId() == readings.get(i).getId()) {
                    readings.set(i, newReading);
                    foundMatch = true;
                    break;
                }
            }
            if (!foundMatch) {
                readings.add(newReading);
            }
        }
        tripCDLatch();
    }

    /**
     * {@inheritDoc}
     */
    public void plot(XYChart chart, Layer layer, Axis axis) {
        logger.debug("BOLUS PLOT");
        super.plot(chart, layer, axis);
        if (readings == null) {
            logger.debug("plot: No readings.");
            return;
        }
        double xData[] = new double[0], yData[] = new double[0];
        // midnight is 86,400,000 − 60,000 = 86,340,000 ms (23 h 59 min), and it is subtracted from
        // every timestamp below.
        final long msPerDay = 86400000L;
        final long offset = 60L * 1000L;
        final long midnight = msPerDay - offset;
        if (getVisible()) {
            xData = new double[readings.size()];
            yData = new double[readings.size()];
            int i = 0;
            for (Identifiable baseReading : readings) {
                InsulinBolusDailyTotalReading reading = (InsulinBolusDailyTotalReading) baseReading;
                long timeStamp = reading.getTimestamp() - midnight;
                // In comparison mode x becomes an offset from the window's min date, so different
                // periods line up on one axis.
                if (getComparisonMode()) {
                    timeStamp -= getMinDate().getTime();
                }
                double chartTime = Utils.chartTime(timeStamp);
                // Negative totals are skipped, so i can end up below the array length; the arrays
                // are cut to i after the loop.
                if (reading.getValue().doubleValue() >= (double) 0) {
                    xData[i] = chartTime;
                    yData[i] = reading.getValue().doubleValue();
                    i++;
                    logger.debug("added bolus: " + reading);
                    logger.debug(" - x = " + xData[i - 1] + ", y = " + yData[i - 1]);
                }
            }
            xData = Arrays.copyOf(xData, i);
            yData = Arrays.copyOf(yData, i);
        } else {
            logger.debug("NOT adding readings - Not visible.");
        }
        // When hidden, the empty arrays are still added, so the layer still gets a data set with
        // the legend title.
        DataSet dataSetObj = layer.addDataSet(yData, getEdgeColor(), getLegendTitle());
        dataSetObj.setDataColor(this.defaultFillColor, this.defaultFillColor);
        layer.setXData(xData);
        layer.setUseYAxis(axis);
        setupLegend(layer);
        setupToolTip(layer);
    }

    /**
     * ChartDirector fills {dataSetName}, {value} and {x|format} per point; comparison mode shows a
     * time of day plus the min date, because x is then an offset and not a real date.
     */
    protected void setupToolTip(Layer layer) {
        if (getComparisonMode()) {
            String dateString = Utils.formatDate(getMinDate());
            layer.setHTMLImageMap("", "",
                    "title='{dataSetName}: {value} - {x|" + ChartUtils.getLocaleMediumTimeFormat() + "} - " + dateString + "'");
        } else {
            layer.setHTMLImageMap("", "",
                    "title='{dataSetName}: {value} - {x|" + ChartUtils.getLocaleMediumDateFormat() + "}'");
        }
    }

    /**
     * The TreeMap sorts rows by date; readings with the same timestamp keep only the last one put.
     */
    public void setupTable(MedicalTableModel tableModel) {
        SortedMap<Date, Identifiable> readingsMap = new TreeMap<Date, Identifiable>();
        for (Identifiable n : readings) {
            InsulinBolusDailyTotalReading reading = (InsulinBolusDailyTotalReading) n;
            Date timeStamp = new Date(reading.getTimestamp());
            // Readings outside the shown window are left out of the table.
            if (timeStamp.before(getMinDate()) || timeStamp.after(getMaxDate())) {
                continue;
            }
            if (getComparisonMode()) {
                timeStamp = new Date(timeStamp.getTime() - getMinDate().getTime());
            }
            readingsMap.put(timeStamp, reading);
        }
        tableModel.addColumn(getTitle(), getDataClass(), new ReadingRenderer1DP(), readingsMap);
    }
}
