/*
 * Shades alternate time bands on the x axis in light grey, by hour when the span is under two days
 * and by day otherwise, and fetches no data. plot walks back from the end time in steps of two
 * bands and stops at the chunk position. Each band is clipped so that it starts no earlier than
 * minDateTime. run only trips the latch.
 */
package org.galvilio.clients.chart.plotter;

import ChartDirector.Axis;
import ChartDirector.Layer;
import ChartDirector.XYChart;

import org.apache.log4j.Logger;
import org.galvilio.clients.chart.Plotter;
import org.galvilio.shared.Utils;

/**
 * Shades alternate days or hours on the time axis.
 */
public class TimeHilightPlotter extends Plotter {

    private static final Logger logger = Logger.getLogger(TimeHilightPlotter.class);

    public TimeHilightPlotter() {
        super(null);
    }

    public void run() {
        tripCDLatch();
    }

    public void plot(XYChart chart, Axis axis) {
        // These are the comparison-mode values, where the end is just the duration and x values
        // are offsets.
        long minDateTime = Utils.timeMidnightJan1();
        long chunkDateTime = Utils.timeMidnightJan1();
        if (getCurrentChunk() != getLastChunk()) {
            chunkDateTime = Utils.timeAtMidnight(getChunkStartTime());
        }
        long duration = getDuration();
        long endDateTime = duration;
        // Outside comparison mode the bounds come from the view port, with its end set to
        // midnight, and the duration is worked out again from them.
        if (!getComparisonMode()) {
            minDateTime = definition.getViewPortStartDate().getTime();
            chunkDateTime = minDateTime;
            endDateTime = Utils.timeAtMidnight(definition.getViewPortEndDate().getTime());
            duration = endDateTime - chunkDateTime;
            if (getCurrentChunk() != getLastChunk()) {
                chunkDateTime = getChunkStartTime();
            }
        }
        final int dayHours = 24;
        final long msPerHour = 60L * 60L * 1000L;
        long step = msPerHour * dayHours;
        // Views shorter than two days are shaded by hour, longer ones by day
        if (duration < step * 2) {
            step = msPerHour;
            endDateTime += step * dayHours;
        } else {
            chunkDateTime = Utils.timeAtMidnight(chunkDateTime);
        }
        int zoneColor = 0xdddddd;
        logger.debug("for (long time = " + endDateTime + "; time > " + chunkDateTime + "; time -= " + (2 * step) + ")");
        // Each pass shades [time − step, time] and skips one band. With end 10 h, chunk 0 and step
        // 1 h, the zones are 9–10, 7–8, 5–6, 3–4 and 1–2.
        for (long time = endDateTime; time > chunkDateTime; time -= 2L * step) {
            long startTime = time - step;
            if (startTime < minDateTime) {
                startTime = minDateTime;
            }
            logger.debug("Drawing zone from " + startTime + " to " + time);
            chart.xAxis().addZone(Utils.chartTime(startTime), Utils.chartTime(time), zoneColor);
        }
    }

    /**
     * The layer is ignored; zones are added to the chart's x axis.
     */
    public void plot(XYChart chart, Layer layer, Axis axis) {
        plot(chart, axis);
    }

}
