/*
 * Sets up a comparison chart of carbohydrate readings for each of the last 28 days, one series per
 * day offset, against one 24-hour time-of-day X axis and a grams Y axis. The constructor registers
 * the series, and setupAxisX and setupAxisY shape the axes. Each per-day series has its legend
 * turned off, so plot adds one shared legend entry.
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

/**
 * Carbohydrate monthly profile graph.
 */
public class CarbohydrateMonthlyChart extends Definition {
	private static final Logger logger = Logger
			.getLogger(CarbohydrateMonthlyChart.class);

	public CarbohydrateMonthlyChart(MedicalChart chart, int fontSize) {
		super(chart, false, fontSize);

		setComparisonMode(true);
		setDurationDays(1);
		// 86400 is one day in seconds, which matches the one-day duration.
		setMinDuration(86400L);

		final int monthDays = 28;

		for (int i = 0; i < monthDays; i++) {
			String dateRangeString = String.format(
					ChartUtils.getString("daysAgo"), i);

			// Offsets 0 and 1 replace the formatted label with today and yesterday. From 2 on, the
			// daysAgo pattern is filled with the offset: for example, i = 5 fills it with 5.
			if (i == 0) {
				dateRangeString = ChartUtils
						.getString("today");
			} else if (i == 1) {
				dateRangeString = ChartUtils
						.getString("yesterday");
			}

			logger.trace("Constructor: Add: " + dateRangeString
					+ " :: offset: " + i);

			DataType dt = new DataType(dateRangeString, "CarbohydrateReading",
					i, 1);
			dt.setLegend(false);

			addDataType(dt);
		}

		addDataType(new DataType("Time Hilight", "TimeHilight", 0, 1));
		addDataType(new DataType("Loading Zone", "LoadingZone", 0, 1));
	}

	@Override
	public void setupAxisX(XYChart chart) {
		chart.xAxis().setLabelFormat("{value|hh:nn}");

		Date d = new Date(Utils.timeMidnightJan1());

		// 86400000 ms is 24 hours, and turning rounding off keeps the axis from stretching past
		// that span.
		chart.xAxis().setDateScale(d, new Date(d.getTime() + 86400000L));
		chart.xAxis().setRounding(false, false);
	}

	@Override
	public void setupAxisY(XYChart chart) {
		chart.yAxis().setTitle(
				String.format("%s (%s)",
						ChartUtils.getString("carbohydrate"),
						ChartUtils.getString("unitGrams")),
				"", getFontSize());
	}

	@Override
	public synchronized void plot(XYChart chart) {
		super.plot(chart);
		// If there are no plotters, nothing is added. Otherwise whichever plotter the map yields
		// first carries the single legend entry for all 28 days.
		Iterator iter = plotters.values().iterator();

		if (iter.hasNext()) {
			((Plotter) iter.next())
			.addLegendEntry(
					chart,
					ChartUtils
							.getString("carbohydrate"));
		}
	}
}
