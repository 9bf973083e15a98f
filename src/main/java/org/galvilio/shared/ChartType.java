/*
 * Chart ranges over the last 24 hours, 7 days or 28 days.
 */
package org.galvilio.shared;

public enum ChartType {
	DIABETES_LAST_24_HOURS,
	DIABETES_LAST_7_DAYS,
	DIABETES_LAST_28_DAYS;
}
