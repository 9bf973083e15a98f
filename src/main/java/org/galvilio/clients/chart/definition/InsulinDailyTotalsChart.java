/*
 * Defines a bar chart of daily insulin totals, basal and bolus, over a 28-day default window with
 * a one-week minimum duration. plot does not call the base class. It builds a new bar layer on
 * each call and has every plotter draw into that one layer on its own Y axis.
 */
package org.galvilio.clients.chart.definition;

import ChartDirector.Axis;
import ChartDirector.BarLayer;
import ChartDirector.XYChart;

import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.galvilio.clients.chart.ChartUtils;
import org.galvilio.clients.chart.DataType;
import org.galvilio.clients.chart.Definition;
import org.galvilio.clients.chart.MedicalChart;
import org.galvilio.clients.chart.Plotter;
import org.galvilio.clients.chart.ZoomLevel;

/**
 * Insulin totals chart.
 */
public class InsulinDailyTotalsChart extends Definition {
	private static final Logger logger = Logger
			.getLogger(InsulinDailyTotalsChart.class);

	// the right side of the chart will be offset by this number of days
	private final int dateOffsetDays = 27;
	/**
	 * 28 days, the 27 offset days plus one, which matches the MONTHS_1 default zoom.
	 */
	private final int dateDurationDays = (dateOffsetDays + 1);

	private BarLayer layer = null;

	/**
	 * Create a new insulin totals chart.
	 * 
	 * @param chart the chart this definition belongs to.
	 * @param fontSize the global font size for the chart.
	 */
	public InsulinDailyTotalsChart(MedicalChart chart, int fontSize) {
		super(chart, true, fontSize);
		TreeSet zoomLevels = new TreeSet();

		zoomLevels.add(ZoomLevel.WEEKS_1);
		zoomLevels.add(ZoomLevel.WEEKS_2);
		zoomLevels.add(ZoomLevel.WEEKS_3);
		zoomLevels.add(ZoomLevel.MONTHS_1);
		zoomLevels.add(ZoomLevel.MONTHS_2);
		zoomLevels.add(ZoomLevel.MONTHS_3);
		zoomLevels.add(ZoomLevel.MONTHS_6);

		setZoomLevels(zoomLevels);
		setCurrentZoomLevel(ZoomLevel.MONTHS_1);
		setDurationDays(dateDurationDays);
		// 604800 is one week in seconds.
		setMinDuration(604800L);

		addDataType(new DataType(ChartUtils
				.getString("basalDailyTotals"),
				"InsulinBasalDailyTotalReading", dateOffsetDays, 1));
		addDataType(new DataType(ChartUtils
				.getString("bolusDailyTotals"),
				"InsulinBolusDailyTotalReading", dateOffsetDays, 1));
		addDataType(new DataType(null, "LoadingZone", dateOffsetDays, 1));
	}

	@Override
	public void setupAxisX(XYChart chart) {
		chart.xAxis().setDateScale(getViewPortStartDate(),
				getViewPortEndDate());
		chart.xAxis().setLabelFormat("{value|dd mmm}");
	}

	@Override
	public void setupAxisY(XYChart chart) {
		String text = String.format("%s (%s)", ChartUtils.getString("insulin"),
			ChartUtils.getString("unitUnits"));

		chart.yAxis().setTitle(text, "", getFontSize());
	}

	@Override
	public synchronized void plot(XYChart chart) {
		clearAxis();
		// A fresh layer is made for the chart passed in on each call, so the field only ever
		// refers to the latest chart's layer.
		layer = chart.addBarLayer2(3, 0);
		layer.setBarGap(0.010, 0.010);

		// Bar width is a fixed 13 pixels at every zoom level, with the very small gaps set just
		// above.
		final int barWidth = 13;

		layer.setBarWidth(barWidth);

		// Every plotter draws into the one shared layer. Each resolves its own Y axis number
		// first, and every type registered here uses axis 1.
		for (Plotter plotter : plotters.values()) {
			Axis axis = getYAxis(chart, plotter.getYAxis());

			plotter.plot(chart, layer, axis);
		}
	}
}
