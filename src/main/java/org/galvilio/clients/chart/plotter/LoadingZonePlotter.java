/*
 * Adds a coloured zone on the x axis over the span from the view's start to the start of the
 * current chunk, and fetches no data. run only trips the latch, and plot adds no zone once the
 * last chunk is reached.
 */
package org.galvilio.clients.chart.plotter;

import ChartDirector.Axis;
import ChartDirector.Layer;
import ChartDirector.XYChart;

import org.apache.log4j.Logger;
import org.galvilio.clients.chart.Plotter;
import org.galvilio.shared.Utils;

/**
 * Shades the part of the time axis that is still being loaded.
 */
public class LoadingZonePlotter extends Plotter {

    private static final Logger logger = Logger.getLogger(LoadingZonePlotter.class);

    public LoadingZonePlotter() {
        super(null);
    }

    public void run() {
        tripCDLatch();
    }

    public void plot(XYChart chart, Axis axis) {
        // On the last chunk the zone is skipped.
        if (getCurrentChunk() == getLastChunk()) {
            logger.debug("LoadingZone: On last chunk. Aborting.");
            return;
        }
        double chunkStartDT = Utils.chartTime(getChunkStartTime());
        int zoneColor = 0xffcc66;
        if (getComparisonMode()) {
            // In comparison mode x values are offsets, so the zone begins at 0 and not at the min
            // date.
            chart.xAxis().addZone(Utils.chartTime(0L), chunkStartDT, zoneColor);
        } else {
            logger.debug("LoadingZone: Plotting: " + getMinDate().getTime() + " to " + getChunkStartTime());
            chart.xAxis().addZone(Utils.chartTime(getMinDate().getTime()), chunkStartDT, zoneColor);
        }
    }

    /**
     * The layer is ignored; zones are added to the chart's x axis.
     */
    public void plot(XYChart chart, Layer layer, Axis axis) {
        plot(chart, axis);
    }

}
