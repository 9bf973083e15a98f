/*
 * Defines the main diabetes chart: blood glucose readings and profile on the right-hand axis,
 * basal insulin and six kinds of bolus on the primary insulin axis, and carbohydrate on a third
 * axis, plus notes, a time highlight and a loading zone. Every series uses the same six-day
 * offset, so the initial view spans seven days at the default one-week zoom. setupAxisY titles
 * exactly the three axis numbers the series refer to. A series added with a new axis number needs
 * matching setup there.
 */
package org.galvilio.clients.chart.definition;

import ChartDirector.Axis;
import ChartDirector.XYChart;

import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.galvilio.clients.chart.ChartUtils;
import org.galvilio.clients.chart.DataType;
import org.galvilio.clients.chart.Definition;
import org.galvilio.clients.chart.MedicalChart;
import org.galvilio.clients.chart.ZoomLevel;

/**
 * Diabetes biochemical chart.
 */
public class DiabetesChart extends Definition {
	private static final Logger logger = Logger.getLogger(DiabetesChart.class);

	// the date right side of the chart will be offset by this number of days
	private final int dateOffsetDays = 6;
	/**
	 * Seven days, the six offset days plus one, which matches the WEEKS_1 zoom level chosen as
	 * current below.
	 */
	private final int dateDurationDays = (dateOffsetDays + 1);

	/**
	 * Create a new diabetes chart.
	 * 
	 * @param chart the chart this definition belongs to.
	 * @param fontSize the global font size for the chart.
	 */
	public DiabetesChart(MedicalChart chart, int fontSize) {
		super(chart, true, fontSize);
		TreeSet zoomLevels = new TreeSet();

		zoomLevels.add(ZoomLevel.DAYS_1);
		zoomLevels.add(ZoomLevel.DAYS_2);
		zoomLevels.add(ZoomLevel.DAYS_3);
		zoomLevels.add(ZoomLevel.WEEKS_1);
		zoomLevels.add(ZoomLevel.WEEKS_2);
		zoomLevels.add(ZoomLevel.WEEKS_3);
		zoomLevels.add(ZoomLevel.MONTHS_1);

		setZoomLevels(zoomLevels);
		setCurrentZoomLevel(ZoomLevel.WEEKS_1);
		setDurationDays(dateDurationDays);
		setMinDuration(86400L);

		// The fourth DataType argument picks the Y axis. 2 is the right-hand axis that setupAxisY
		// titles for blood glucose, 1 is the primary insulin axis, and 3 is the carbohydrate axis.
		final int y2Axis = 2;

		addDataType(new DataType(ChartUtils
				.getString("bgl"),
				"BloodGlucoseReading", dateOffsetDays, y2Axis));

		addDataType(new DataType(ChartUtils
				.getString("bgp"),
				"BloodGlucoseProfile", dateOffsetDays, y2Axis));
		addDataType(new DataType(ChartUtils
				.getString("basal"),
				"InsulinBasalReading", dateOffsetDays, 1));

		DataType bolusFood = new DataType(ChartUtils
				.getString("foodBolus"),
				"InsulinBolusReading", dateOffsetDays, 1);

		// All six bolus series read InsulinBolusReading, and only the BolusType parameter, 1 to 6,
		// tells them apart, so each series gets its own value.
		bolusFood.setParameter("BolusType", 1);
		addDataType(bolusFood);

		DataType bolusCorrection = new DataType(ChartUtils
				.getString("corrBolus"),
				"InsulinBolusReading", dateOffsetDays, 1);

		bolusCorrection.setParameter("BolusType", 2);
		addDataType(bolusCorrection);

		DataType bolusExtended = new DataType(ChartUtils
				.getString("extBolus"),
				"InsulinBolusReading", dateOffsetDays, 1);

		bolusExtended.setParameter("BolusType", 3);
		addDataType(bolusExtended);

		DataType bolusMulti = new DataType(ChartUtils
				.getString("multiBolus"),
				"InsulinBolusReading", dateOffsetDays, 1);

		bolusMulti.setParameter("BolusType", 4);
		addDataType(bolusMulti);

		DataType bolusBG = new DataType(ChartUtils
				.getString("bgBolus"),
				"InsulinBolusReading", dateOffsetDays, 1);

		bolusBG.setParameter("BolusType", 5);
		addDataType(bolusBG);

		DataType bolusFast = new DataType(ChartUtils
				.getString("fastBolus"),
				"InsulinBolusReading", dateOffsetDays, 1);

		bolusFast.setParameter("BolusType", 6);
		addDataType(bolusFast);

		addDataType(new DataType(ChartUtils
				.getString("carbohydrate"),
				"CarbohydrateReading", dateOffsetDays, 3));
		addDataType(new DataType(ChartUtils
				.getString("notes"),
					"ChartAnnotation", dateOffsetDays, 1));
		addDataType(new DataType("Time Hilight", "TimeHilight", dateOffsetDays,
				1));
		addDataType(new DataType("Loading Zone", "LoadingZone",
				dateOffsetDays, 1));
	}

	@Override
	public void setupAxisX(XYChart chart) {
		// The axis spans the current view port; its start and end are logged below for tracing.
		chart.xAxis().setDateScale(getViewPortStartDate(),
				getViewPortEndDate());

		logger.debug("Start date: original: " + getViewPortStartDate());
		logger.debug("End date: original: " + getViewPortEndDate());

		// up to one week: show date and time
		if (getViewPortDuration() <= 604800000L) {
			chart.xAxis().setLabelFormat(
					"{value|" + ChartUtils.getLocaleMediumDateFormat() + "<*br*>"
							+ ChartUtils.getLocaleMediumTimeFormat() + "}");
		} else {
			chart.xAxis().setLabelFormat(
					"{value|" + ChartUtils.getLocaleMediumDateFormat() + "}");
		}
	}

	@Override
	public void setupAxisY(XYChart chart) {
		// primary Y-axis
		chart.yAxis().setTitle(
				String.format("%s (%s)",
						ChartUtils.getString("insulin"),
						ChartUtils.getString("unitUnits")),
				"", getFontSize());
		chart.yAxis().setLabelStyle("", getFontSize());

		// right hand Y-axis
		chart.yAxis2().setTitle(
				String.format("%s (%s)",
						ChartUtils.getString("bgl"),
						ChartUtils.getString("unitMmolL")),
				"", getFontSize());
		chart.yAxis2().setLabelStyle("", getFontSize());

		// carbohydrate Y-axis
		Axis axis = getYAxis(chart, 3);

		axis.setTitle(String.format("%s (%s)", ChartUtils
				.getString("carbohydrate"), ChartUtils
				.getString("unitGrams")), "", getFontSize());
		axis.setLabelStyle("", getFontSize());
	}
}
