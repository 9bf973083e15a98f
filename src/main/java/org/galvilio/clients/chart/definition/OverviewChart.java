/*
 * Sets up a comparison chart of blood glucose for today and the three days before it, each a
 * fixed-colour series at day offset 0 to 3, plus a time highlight. The X axis is a 24-hour span
 * labelled in hours and minutes.
 */
package org.galvilio.clients.chart.definition;

import ChartDirector.XYChart;

import java.util.Date;

import org.galvilio.clients.chart.ChartUtils;
import org.galvilio.clients.chart.DataType;
import org.galvilio.clients.chart.Definition;
import org.galvilio.clients.chart.MedicalChart;
import org.galvilio.shared.Utils;

/**
 * Blood glucose overview graph, showing today and the previous three days
 * over one day.
 */
public class OverviewChart extends Definition {
	public OverviewChart(MedicalChart chart, int fontSize) {
		super(chart, false, fontSize);

		setComparisonMode(true);
		setDurationDays(1);
		setMinDuration(86400L);

		addDataType(new DataType(ChartUtils.getString("today"), "BloodGlucoseReading", 0, 1, 0xff0000, 0));
		addDataType(new DataType(ChartUtils.getString("yesterday"), "BloodGlucoseReading", 1, 1, 0xffff00, 0));
		addDataType(new DataType(String.format(ChartUtils.getString("daysAgo"), 2), "BloodGlucoseReading", 2, 1, 0xffff, 0));
		addDataType(new DataType(String.format(ChartUtils.getString("daysAgo"), 3), "BloodGlucoseReading", 3, 1, 0xff00, 0));
		addDataType(new DataType("Time Hilight", "TimeHilight", 0, 1));
	}

	@Override
	public void setupAxisX(XYChart chart) {
		chart.xAxis().setLabelFormat("{value|hh:nn}");

		Date d = new Date(Utils.timeMidnightJan1());

		// 86400000 ms is 24 hours. Turning rounding off keeps ChartDirector from widening the span
		// to tidy tick values.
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
