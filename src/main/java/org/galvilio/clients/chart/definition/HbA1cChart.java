package org.galvilio.clients.chart.definition;

import ChartDirector.XYChart;

import java.util.TreeSet;

import org.galvilio.clients.chart.ChartUtils;
import org.galvilio.clients.chart.DataType;
import org.galvilio.clients.chart.Definition;
import org.galvilio.clients.chart.MedicalChart;
import org.galvilio.clients.chart.ZoomLevel;

/**
 * HbA1c biochemical chart.
 */
public class HbA1cChart extends Definition {
	// the date right side of the chart will be offset by this number of days
	private final int dateOffsetDays = (5 * 365); // 5 years
	/**
	 * The visible span includes the offset day: 5 * 365 + 1 = 1826 days, ignoring leap days.
	 */
	private final int dateDurationDays = (dateOffsetDays + 1);

	/**
	 * Create a new HbA1c chart.
	 * 
	 * @param chart the chart this definition belongs to.
	 * @param fontSize the global font size for the chart.
	 */
	public HbA1cChart(MedicalChart chart, int fontSize) {
		super(chart, true, fontSize);
		TreeSet zoomLevels = new TreeSet();

		zoomLevels.add(ZoomLevel.MONTHS_3);
		zoomLevels.add(ZoomLevel.MONTHS_6);
		zoomLevels.add(ZoomLevel.YEARS_1);
		zoomLevels.add(ZoomLevel.YEARS_2);
		zoomLevels.add(ZoomLevel.YEARS_3);
		zoomLevels.add(ZoomLevel.YEARS_5);
		zoomLevels.add(ZoomLevel.YEARS_10);
		zoomLevels.add(ZoomLevel.YEARS_15);
		zoomLevels.add(ZoomLevel.YEARS_20);

		setZoomLevels(zoomLevels);
		// The starting zoom level is five years, matching the offset.
		setCurrentZoomLevel(ZoomLevel.YEARS_5);
		setDurationDays(dateDurationDays);
		// Minimum duration is in seconds: 604800 is one week.
		setMinDuration(604800L);

		addDataType(new DataType(ChartUtils
				.getString("hba1c"),
				"HbA1cReading", dateOffsetDays, 1, 0xCC00CC, 0));
		// The null name suggests no legend label, though the code does not confirm this.
		addDataType(new DataType(null, "LoadingZone",
				dateOffsetDays, 1));
	}

	@Override
	public void setupAxisX(XYChart chart) {
		chart.xAxis().setDateScale(getViewPortStartDate(),
				getViewPortEndDate());
		chart.xAxis().setLabelFormat("{value|dd mmm yyyy}");
	}

	@Override
	public void setupAxisY(XYChart chart) {
		// primary Y-axis
		String text = String.format("%s (%s)", ChartUtils.getString("hba1c"), ChartUtils.getString("unitPercent"));
		chart.yAxis().setTitle(text, "", getFontSize());
	}
}
