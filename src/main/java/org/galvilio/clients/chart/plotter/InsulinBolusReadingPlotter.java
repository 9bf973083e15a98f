/*
 * Loads individual insulin bolus readings from the cache chunk by chunk and draws them as star
 * symbols on a scatter layer, and also as a table column. On each run a BolusType parameter
 * selects the colours and is also sent with the cache request. The method then waits on
 * receivedChunk for the answer, merges it into the readings list by id and trips the latch. plot
 * draws only when bolusType is between 1 and 6, and run always leaves it in that range.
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
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.galvilio.clients.chart.MedicalTableModel;
import org.galvilio.clients.chart.Plotter;
import org.galvilio.clients.chart.renderer.ReadingRenderer;
import org.galvilio.readings.InsulinBolusReading;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.RequestType;

/**
 * Plots insulin bolus readings.
 */
public class InsulinBolusReadingPlotter extends Plotter {

    private static final Logger logger = Logger.getLogger(InsulinBolusReadingPlotter.class);

    private List<Identifiable> readings = new ArrayList<Identifiable>();
    /**
     * Set by run and read by plot; while it is still 0 (before any run), plot draws nothing.
     */
    private int bolusType = 0;

    public InsulinBolusReadingPlotter() {
        super(InsulinBolusReading.class);
    }

    @Override
    public void run() {
        if (getCurrentChunk() == getFirstChunk()) {
            readings = tidyReadings(readings);
        }
        try {
            // Unboxing a null parameter throws NullPointerException, which is caught here and
            // gives type 1.
            bolusType = (Integer) getParameter("BolusType");
        } catch (NullPointerException e) {
            bolusType = 1;
        }
        // Types 1, 5 and 6 use one colour for fill and edge; types 2 to 4 pair a bright fill with
        // a black edge.
        switch (bolusType) {
            case 1:    // Blue
                setDefaultFillColor(0x0000c0);
                setDefaultEdgeColor(0x0000c0);
                break;
            case 2:    // Yellow
                setDefaultFillColor(0xffff00);
                setDefaultEdgeColor(0x000000);
                break;
            case 3:    // Magenta
                setDefaultFillColor(0xFF00FF);
                setDefaultEdgeColor(0x000000);
                break;
            case 4:    // Cyan
                setDefaultFillColor(0x00FFFF);
                setDefaultEdgeColor(0x000000);
                break;
            case 5:    // Dark Green
                setDefaultFillColor(0x006000);
                setDefaultEdgeColor(0x006000);
                break;
            case 6:    // Dark Red
                setDefaultFillColor(0x600000);
                setDefaultEdgeColor(0x600000);
                break;
            default:   // Unknown types fall back to type 1
                bolusType = 1;
                setDefaultFillColor(0x0000c0);
                setDefaultEdgeColor(0x0000c0);
                break;
        }
        logger.debug("Requesting data from cache for chunk: " + getCurrentChunk() + " :: startDT: " + getChunkStartTime() + " :: endDT: " + getChunkEndTime());
        long chunkStartTime = getChunkStartTime();
        long chunkEndTime = getChunkEndTime();
        if (chunkStartTime > chunkEndTime) {
            tripCDLatch();
            return;
        }
        CacheRequest request = new CacheRequest(getDataClass(), patientId, RequestType.BETWEEN_INCLUSIVE, chunkStartTime, chunkEndTime, this);
        // Sends the chosen type with the request under the key "bolusType".
        request.setParameter("bolusType", bolusType);
        client.getCache().request(request);
        synchronized (receivedChunk) {
            try {
                logger.debug("Waiting for cache response.");
                while (receivedChunk.isEmpty()) receivedChunk.wait();
            } catch (InterruptedException e) {
                logger.error("Ignored InterruptedException", e);
            }
        }
        logger.debug("Cache response recieved.");
        List<Identifiable> localReadings = (List<Identifiable>) (List) getCacheChunk().getData();
        // Every existing reading with the same id is removed through the iterator, which avoids
        // ConcurrentModificationException, and the new one is appended. Updated readings therefore
        // move to the end: [a(1), b(2)] plus a new id 1 gives [b(2), a'(1)].
        for (Identifiable newReading : localReadings) {
            for (Iterator<Identifiable> it = readings.iterator(); it.hasNext();) {
                if (newReading.getId() == it.next().getId()) {
                    it.remove();
                }
            }
            readings.add(newReading);
        }
        logger.debug("Processed " + localReadings.size() + " readings");
        tripCDLatch();
    }

    /**
     * {@inheritDoc}
     */
    public void plot(XYChart chart, Axis axis) {
        super.plot(chart, axis);
        // This covers the same six types that run accepts; any other value falls to default and no
        // layer is added.
        switch (bolusType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                logger.debug("Adding " + readings.size() + " " + getTitle() + " bolus readings");
                double xData[] = new double[0], yData[] = new double[0];
                if (getVisible()) {
                    int numberOfReadings = readings.size();
                    // When visible with no readings, it returns before adding a layer, so unlike
                    // the hidden case there is no legend or tooltip.
                    if (numberOfReadings < 1) {
                        logger.debug("No readings in date range!");
                        return;
                    }
                    xData = new double[numberOfReadings];
                    yData = new double[numberOfReadings];
                    int i = 0;
                    for (Identifiable baseReading : readings) {
                        InsulinBolusReading reading = (InsulinBolusReading) baseReading;
                        long timeStamp = reading.getTimestamp();
                        // Unlike the daily-total plotter, timestamps are not shifted back by a
                        // day; they are only offset in comparison mode.
                        if (getComparisonMode()) {
                            timeStamp -= getMinDate().getTime();
                        }
                        xData[i] = Utils.chartTime(timeStamp);
                        yData[i] = reading.getValue().doubleValue();
                        i++;
                    }
                } else {
                    logger.debug("NOT adding readings - Not visible.");
                }
                // Star symbols with four points, sized by the inherited symbolSize; when hidden,
                // empty arrays still add the layer and its legend entry.
                LineLayer lineLayer = chart.addScatterLayer(xData, yData, getLegendTitle(), Chart.StarShape(4), symbolSize, getFillColor(), getEdgeColor());
                lineLayer.setUseYAxis(axis);
                setupLegend(lineLayer);
                setupToolTip(lineLayer);
                break;
            default:
                logger.debug("NOT adding " + readings.size() + " " + getTitle() + " bolus readings. Unhandled bolus type: " + bolusType);
        }
    }

    /**
     * Rows sorted by date; a later reading with an equal timestamp replaces an earlier one.
     */
    public void setupTable(MedicalTableModel tableModel) {
        SortedMap<Date, Identifiable> readingsMap = new TreeMap<Date, Identifiable>();
        for (Identifiable n : readings) {
            InsulinBolusReading reading = (InsulinBolusReading) n;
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
        tableModel.addColumn(getTitle(), getDataClass(), new ReadingRenderer(), readingsMap);
    }

}
