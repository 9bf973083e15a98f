package org.galvilio.shared;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.swing.ImageIcon;

/**
 * Helpers shared by the clients and the server side: layout constraints, date and id formatting,
 * the password hash, time arithmetic and the packing of ratios.
 */
public class Utils {

	/**
	 * The marker the server puts in a date the user may not see.
	 */
	public static final Date HIDDEN_DATA_DATE = new Date(0);

	/**
	 * 86400000 ms. Only the GMT arithmetic uses it, because a local day is 23 or 25 hours at a
	 * daylight saving change.
	 */
	private static final long ONE_DAY = 24L * 60 * 60 * 1000;

	/**
	 * Seconds from 0001-01-01 to 1970-01-01 (719162 days).
	 */
	private static final double CHART_EPOCH = 719162L * 24 * 60 * 60;

	public static GridBagConstraints getGridBagConstraints(Component c, int gridx, int gridy, int anchor) {
		return getGridBagConstraints(c, gridx, gridy, 1, 1, anchor);
	}

	public static GridBagConstraints getGridBagConstraints(Component c, int gridx, int gridy, int gridwidth, int gridheight,
			int anchor) {
		return getGridBagConstraints(c, gridx, gridy, gridwidth, gridheight, anchor, new Insets(0, 0, 0, 0));
	}

	public static GridBagConstraints getGridBagConstraints(Component c, int gridx, int gridy, int gridwidth, int gridheight,
			int anchor, Insets insets) {
		return getGridBagConstraints(c, gridx, gridy, gridwidth, gridheight, anchor, insets, GridBagConstraints.NONE, 0, 0);
	}

	/**
	 * The component is not used; it names what the constraints are for.
	 */
	public static GridBagConstraints getGridBagConstraints(Component c, int gridx, int gridy, int gridwidth, int gridheight,
			int anchor, Insets insets, int fill, double weightx, double weighty) {
		// Null insets become zero insets. Internal padding is always 0.
		return new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill,
				insets == null ? new Insets(0, 0, 0, 0) : insets, 0, 0);
	}

	public static String formatDate(Date date) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	public static String formatDate(long time) {
		return formatDate(new Date(time));
	}

	public static String formatTime(Date date) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	public static String formatTime(long time) {
		return formatTime(new Date(time));
	}

	public static String formatDateTime(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}

	public static String formatDateTime(long time) {
		return formatDateTime(new Date(time));
	}

	/**
	 * The password hash: SHA-256 of the UTF-8 text, as 64 lower-case hex digits.
	 */
	public static char[] hash(char[] password) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(new String(password).getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// For a byte, %02x formats the byte value, so -1 gives "ff"; each byte is two digits
			// and the result is always 64 characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString().toCharArray();
	}

	/**
	 * The chart library's time of a moment: seconds since 0001-01-01 00:00 of the local clock.
	 */
	public static double chartTime(long time) {
		// The local offset makes the chart show wall-clock times, e.g. instant 0 at GMT+1 gives
		// 62135596800 + 3600 seconds.
		return CHART_EPOCH + (time + TimeZone.getDefault().getOffset(time)) / 1000.0;
	}

	/**
	 * The id with the short code of the first group in front, e.g. "BD000042"; no group gives
	 * "000042".
	 */
	public static String formatPatientID(int id, ArrayList<Group> groups) {
		return formatPatientID(id, groups == null || groups.isEmpty() ? null : groups.get(0));
	}

	public static String formatPatientID(int id, Group group) {
		// Ids are padded to six digits, e.g. 42 gives "000042". Larger ids just grow longer.
		return (group == null ? "" : group.getShortCode()) + String.format("%06d", id);
	}

	public static String formatHospitalNumber(int number) {
		return String.format("%03d", number);
	}

	/**
	 * The address of this machine, which the server and the callers are told.
	 */
	public static String getPublicIPAddress() throws IOException {
		// The first non-site-local IPv4 address wins; otherwise the first site-local one is used;
		// otherwise the local host's address.
		InetAddress fallback = null;
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		if (interfaces != null) {
			for (NetworkInterface ni : Collections.list(interfaces)) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (!(a instanceof Inet4Address) || a.isLoopbackAddress() || a.isLinkLocalAddress()) {
						continue;
					}
					if (!a.isSiteLocalAddress()) {
						return a.getHostAddress();
					}
					if (fallback == null) {
						fallback = a;
					}
				}
			}
		}
		return (fallback != null ? fallback : InetAddress.getLocalHost()).getHostAddress();
	}

	/**
	 * The start of the local day of the time.
	 */
	public static long timeAtMidnight(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static long timeLastMidnight() {
		return timeAtMidnight(System.currentTimeMillis());
	}

	/**
	 * Local midnight of 1 January 1970, the base the comparison charts count their offsets from.
	 */
	public static long timeMidnightJan1() {
		return timeAtMidnight(0);
	}

	/**
	 * The start of the GMT day of the time.
	 */
	public static long timeAtMidnightGMT(long time) {
		// floorDiv rounds times before 1970 down to the earlier day: -1 gives -86400000, not 0.
		return Math.floorDiv(time, ONE_DAY) * ONE_DAY;
	}

	public static long timeAtMidnightGMT() {
		return timeAtMidnightGMT(System.currentTimeMillis());
	}

	/**
	 * Packs a ratio "a:b" (or "a/b") as a * 1000 + b, e.g. "1:15" gives 1015.
	 */
	public static int encodeRatio(String ratio) {
		// Either separator is accepted. Text with no separator throws
		// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException. The
		// second part must stay below 1000.
		String[] parts = ratio.split("[:/]");
		return Integer.parseInt(parts[0].trim()) * 1000 + Integer.parseInt(parts[1].trim());
	}

	/**
	 * Reverses encodeRatio: 1015 gives "1:15".
	 */
	public static String decodeRatio(int value) {
		// Leading zeros are lost: "1:05" encodes as 1005, which decodes to "1:5".
		return value / 1000 + ":" + value % 1000;
	}

	public static ImageIcon getResourceIcon(String path) {
		// A path that does not start with "/" is resolved against this class's package.
		return new ImageIcon(Utils.class.getResource(path));
	}

	/**
	 * White inside the target range (0), red above it, blue below it.
	 */
	public static Color getBGTargetBackgroundColor(double outOfRange) {
		// Only the sign of the value matters.
		return outOfRange > 0 ? Color.RED : outOfRange < 0 ? Color.BLUE : Color.WHITE;
	}

	public static Color getBGTargetForegroundColor(double outOfRange) {
		return outOfRange == 0 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Weight in kg divided by the square of the height in m.
	 */
	public static double calcBodyMassIndex(double weight, double height) {
		// For example, 70 kg at 1.75 m gives about 22.9. A zero height gives infinity, or NaN when
		// the weight is also zero.
		return weight / (height * height);
	}

	/**
	 * Blood glucose from mg/dl to mmol/l (18 mg/dl per mmol/l).
	 */
	public static double convertMgDl2MmolLGlucose(double mgDl) {
		// For example, 180 mg/dl gives 10 mmol/l.
		return mgDl / 18.0;
	}
}
