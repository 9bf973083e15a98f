/*
 * Fixed chart time spans, each holding its length in milliseconds, built as hours times 3600
 * seconds times 1000.
 */
package org.galvilio.clients.chart;

public enum ZoomLevel {

	/**
	 * Starting with 60L keeps the product in long arithmetic; DAYS_1 is 86,400,000 ms and
	 * YEARS_100 reaches 3,153,600,000,000 ms, far beyond int range.
	 */
	HOURS_1(60L*60*1000), HOURS_2(60L*60*2000), HOURS_3(60L*60*3000), HOURS_6(60L*60*6000), HOURS_12(60L*60*12000),
	DAYS_1(60L*60*24000), DAYS_2(60L*60*48000), DAYS_3(60L*60*72000),
	WEEKS_1(60L*60*168000), WEEKS_2(60L*60*336000), WEEKS_3(60L*60*504000),
	/**
	 * A month here is 672 hours, exactly four weeks, and a year is 8760 hours, 365 days.
	 */
	MONTHS_1(60L*60*672000), MONTHS_2(60L*60*1344000), MONTHS_3(60L*60*2016000), MONTHS_6(60L*60*4032000),
	YEARS_1(60L*60*8760000), YEARS_2(60L*60*17520000), YEARS_3(60L*60*26280000), YEARS_5(60L*60*43800000),
	YEARS_10(60L*60*87600000), YEARS_15(60L*60*131400000), YEARS_20(60L*60*175200000), YEARS_30(60L*60*262800000),
	YEARS_40(60L*60*350400000), YEARS_50(60L*60*438000000), YEARS_60(60L*60*525600000), YEARS_70(60L*60*613200000),
	YEARS_80(60L*60*700800000), YEARS_90(60L*60*788400000), YEARS_100(60L*60*876000000);
	
	private long zoomLevel;
	
	ZoomLevel(long zoom) {
		zoomLevel = zoom;
	}
	
	public long getDuration() {
		return zoomLevel;
	}

}
