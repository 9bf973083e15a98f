/*
 * Sets up a comparison chart of blood glucose readings for each of the last 28 days. It has the
 * same day-offset labelling, fixed 24-hour time-of-day X axis and single legend entry as the
 * carbohydrate monthly chart, but uses a blood glucose Y axis and has no loading-zone series.
 */
package org.galvilio.clients.chart.definition;

import ChartDirector.XYChart;

import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.galvilio.clients.chart.ChartUtils;
import org.galvilio.clients.chart.DataType;
import org.galvilio.clients.chart.Definition;
import org.galvilio.clients.chart.MedicalChart;
import org.galvilio.clients.chart.Plotter;
import org.galvilio.shared.Utils;

public class MitchellChart extends Definition {
	private static final Logger logger = Logger.getLogger(MitchellChart.class);

	public MitchellChart(MedicalChart chart, int fontSize) {
		super(chart, false, fontSize);

		setComparisonMode(true);
		setDurationDays(1);
		setMinDuration(86400L);

		final int monthDays = 28;

		for (int i = 0; i < monthDays; i++) {
			String dateRangeString = String.format(ChartUtils.getString("daysAgo"), i);

			// Day 0 and day 1 get today and yesterday, and later days fill the daysAgo pattern
			// with the offset.
			if (i == 0) {
				dateRangeString = ChartUtils.getString("today");
			} else if (i == 1) {
				dateRangeString = ChartUtils.getString("yesterday");
			}

			logger.trace("MitchellChart: Add: " + dateRangeString + " :: offset: " + i);

			DataType dt = new DataType(dateRangeString, "BloodGlucoseReading", i, 1);
			dt.setLegend(false);

			addDataType(dt);
		}

		addDataType(new DataType("Time Hilight", "TimeHilight", 0, 1));
	}

	@Override
	public synchronized void plot(XYChart chart) {
		super.plot(chart);
		logger.debug("Adding legend entry.");
		
		Iterator iter = plotters.values().iterator();

		// Per-day legends are off, so one entry labelled with the glucose term comes from the
		// first plotter the map yields. No entry is added when there are no plotters.
		if (iter.hasNext()) {
			((Plotter) iter.next())
					.addLegendEntry(chart, ChartUtils.getString("bgl"));
		}
	}

	@Override
	public void setupAxisX(XYChart chart) {
		chart.xAxis().setLabelFormat("{value|hh:nn}");

		Date d = new Date(Utils.timeMidnightJan1());

		// 86400000 ms is 24 hours, and rounding off keeps that exact span.
		chart.xAxis().setDateScale(d, new Date(d.getTime() + 86400000L));
		chart.xAxis().setRounding(false, false);
	}

	@Override
	public void setupAxisY(XYChart chart) {
		String text = String.format("%s (%s)", ChartUtils.getString("bgl"),
			ChartUtils.getString("unitMmolL"));

		chart.yAxis().setTitle(text, "", getFontSize());
	}
}
