// Stand-in for the commercial ChartDirector library, which no package registry serves: only the
// members this project calls, drawn plainly with Java2D.
package ChartDirector;

import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers and constants. Times on a chart are chartTime: seconds since 0001-01-01 00:00,
 * local time. Colours are 0xAARRGGBB with the alpha inverted (0x00 opaque, 0xff transparent).
 */
public class Chart {

	public static final int White = 0xffffff;

	/** Seconds from 0001-01-01 to 1970-01-01. */
	static final long EPOCH = 62135596800L;

	private static final Map<String, DateTimeFormatter> formats = new HashMap<String, DateTimeFormatter>();

	/**
	 * The stand-in holds no key scheme: the code is not checked, and every chart carries the
	 * unregistered note that the library draws without a valid licence.
	 */
	public static void setLicenseCode(String code) {
	}

	/** UNIX seconds to chartTime. */
	public static double chartTime2(int t) {
		return t + EPOCH + TimeZone.getDefault().getOffset(t * 1000L) / 1000;
	}

	/** Symbol code of a star with the given number of points. */
	public static int StarShape(int points) {
		return 0x100 + points;
	}

	static Color color(int c) {
		return new Color((c & 0xffffff) | ((255 - (c >>> 24)) << 24), true);
	}

	/** Font sizes are points at 96 dpi, as the library takes them. */
	static Font font(int size) {
		return new Font(Font.SANS_SERIF, Font.PLAIN, Math.round(size * 4 / 3f));
	}

	static String num(double v) {
		return new DecimalFormat("0.##").format(v);
	}

	static LocalDateTime local(double t) {
		return LocalDateTime.ofEpochSecond((long) Math.floor(t) - EPOCH, 0, ZoneOffset.UTC);
	}

	static double chartTime(LocalDateTime d) {
		return d.toEpochSecond(ZoneOffset.UTC) + EPOCH;
	}

	static double chartTime(long ms) {
		return chartTime2((int) Math.floorDiv(ms, 1000L)) + Math.floorMod(ms, 1000L) / 1000.0;
	}

	/**
	 * Formats a chartTime with a library date format: yyyy yy, mmm mm m (month), dd d, w (weekday),
	 * hh h (12-hour when "a" is present), nn n (minutes), ss s, a.
	 */
	static synchronized String format(double t, String cdFormat) {
		DateTimeFormatter f = formats.get(cdFormat);
		if (f == null) {
			StringBuilder p = new StringBuilder();
			boolean ampm = cdFormat.indexOf('a') >= 0;
			for (int i = 0; i < cdFormat.length();) {
				char c = cdFormat.charAt(i);
				int n = 1;
				while (i + n < cdFormat.length() && cdFormat.charAt(i + n) == c) {
					n++;
				}
				i += n;
				switch (c) {
				case 'y': p.append(n > 2 ? "yyyy" : "yy"); break;
				case 'm': p.append(n > 3 ? "MMMM" : n == 3 ? "MMM" : n == 2 ? "MM" : "M"); break;
				case 'd': p.append(n > 1 ? "dd" : "d"); break;
				case 'w': p.append(n > 2 ? "EEEE" : "EEE"); break;
				case 'h': p.append((ampm ? "h" : "H").repeat(Math.min(n, 2))); break;
				case 'n': p.append("m".repeat(Math.min(n, 2))); break;
				case 's': p.append("s".repeat(Math.min(n, 2))); break;
				case 'a': p.append("a"); break;
				default: p.append("'").append(String.valueOf(c).repeat(n).replace("'", "''")).append("'");
				}
			}
			f = DateTimeFormatter.ofPattern(p.toString());
			formats.put(cdFormat, f);
		}
		return local(t).format(f);
	}
}
