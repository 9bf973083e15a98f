/*
 * Groups integer bolus-type codes as constants, with NO_TYPE as zero.
 */
package org.galvilio.shared;

public class BolusType {

	/**
	 * Some names share a code: STANDARD and FOOD are 1, SCROLL and CORRECTION are 2, so a stored
	 * value cannot tell them apart.
	 */
	public static final int STANDARD = 1;
	public static final int FOOD = 1;
	public static final int SCROLL = 2;
	public static final int CORRECTION = 2;
	public static final int EXTENDED = 3;
	public static final int MULTIWAVE = 4;
	public static final int SLOW_ACTING = 5;
	public static final int FAST_ACTING = 6;
	public static final int NO_TYPE = 0;	
}
