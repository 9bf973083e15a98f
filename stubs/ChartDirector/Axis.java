// Stand-in for the commercial ChartDirector library, which no package registry serves: only the
// members this project calls, drawn plainly with Java2D.
package ChartDirector;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The x axis (a date scale, or the span of the data) or a y axis scaled to the data of its layers
 * inside the x range, from zero or below.
 */
public class Axis {

	/** Label steps of the x axis in seconds, then in months. */
	private static final long[] STEPS = {60, 300, 900, 1800, 3600, 7200, 10800, 21600, 43200, 86400, 172800, 604800, 1209600};
	private static final int[] MONTHS = {1, 2, 3, 6, 12, 24, 60, 120, 240, 600, 1200};

	private final XYChart chart;
	private final int align, offset;
	private int labelSize = 8, titleSize = 8;
	private String title, labelFormat;
	private boolean dateScale;
	double min, max, step;
	boolean used;
	final List<double[]> zones = new ArrayList<double[]>();

	Axis(XYChart chart, int align, int offset) {
		this.chart = chart;
		this.align = align;
		this.offset = offset;
	}

	public void setLabelStyle(String font, int fontSize) {
		// The font name is ignored and labels are drawn in the plain sans-serif font, unlike the
		// library, which uses the named font.
		labelSize = fontSize;
	}

	public void setTitle(String text, String font, int fontSize) {
		// The font name is ignored here as well, unlike the library: the title is always
		// sans-serif.
		title = text;
		titleSize = fontSize;
	}

	/** A date format of the x axis, e.g. "{value|dd mmm yyyy}"; "<*br*>" breaks the line. */
	public void setLabelFormat(String format) {
		labelFormat = format;
	}

	public void setDateScale(Date from, Date to) {
		min = Chart.chartTime(from.getTime());
		max = Chart.chartTime(to.getTime());
		dateScale = true;
	}

	/** The stand-in never rounds a date scale. */
	public void setRounding(boolean roundMin, boolean roundMax) {
	}

	public void addZone(double from, double to, int color) {
		zones.add(new double[] {from, to, color});
	}

	void scaleX() {
		if (dateScale) {
			return;
		}
		min = Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
		for (Layer l : chart.layers) {
			for (int i = 0; l.xData != null && i < l.xData.length; i++) {
				min = Math.min(min, l.xData[i]);
				max = Math.max(max, l.xData[i]);
			}
		}
		if (min > max) {
			min = 0;
		}
		max = Math.max(max, min + 1);
	}

	void scaleY() {
		double lo = 0, hi = 0;
		used = false;
		Axis x = chart.xAxis();
		for (Layer l : chart.layers) {
			if (l.axis() != this) {
				continue;
			}
			used = true;
			for (DataSet d : l.dataSets) {
				for (int i = 0; i < d.data.length; i++) {
					if (l.x(i) >= x.min && l.x(i) <= x.max && !Double.isNaN(d.data[i])) {
						lo = Math.min(lo, d.data[i]);
						hi = Math.max(hi, d.data[i]);
					}
				}
			}
		}
		hi = hi == lo ? lo + 10 : hi + (hi - lo) * 0.05;
		double r = (hi - lo) / 8, p = Math.pow(10, Math.floor(Math.log10(r))), f = r / p;
		step = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * p;
		min = Math.floor(lo / step) * step;
		max = Math.ceil(hi / step) * step;
	}

	List<Double> yTicks() {
		List<Double> t = new ArrayList<Double>();
		for (int k = 0; min + k * step <= max + step / 2; k++) {
			t.add(min + k * step);
		}
		return t;
	}

	double py(double v) {
		return Math.max(-1e5, Math.min(1e5, chart.plotY + chart.plotH - (v - min) / (max - min) * chart.plotH));
	}

	private String[] labels(double t) {
		String f = labelFormat == null ? "d mmm hh:nn" : labelFormat.replaceAll("^\\{value\\|(.*)\\}$", "$1");
		String[] lines = f.split("<\\*br\\*>");
		for (int i = 0; i < lines.length; i++) {
			lines[i] = Chart.format(t, lines[i]);
		}
		return lines;
	}

	/** Ticks at the first step that leaves room for the labels, on whole local times or months. */
	List<Double> xTicks(Graphics2D g) {
		FontMetrics fm = g.getFontMetrics(Chart.font(labelSize));
		int gap = 16;
		for (String s : labels(min)) {
			gap = Math.max(gap, fm.stringWidth(s) + 16);
		}
		double perSecond = chart.plotW / (max - min);
		List<Double> t = new ArrayList<Double>();
		for (long s : STEPS) {
			if (s * perSecond >= gap) {
				for (double v = Math.ceil(min / s) * s; v <= max; v += s) {
					t.add(v);
				}
				return t;
			}
		}
		for (int m : MONTHS) {
			if (m * 2629800L * perSecond >= gap || m == 1200) {
				LocalDateTime d = Chart.local(min);
				for (int k = ((d.getYear() * 12 + d.getMonthValue() - 1) / m + 1) * m;; k += m) {
					double v = Chart.chartTime(LocalDateTime.of(k / 12, k % 12 + 1, 1, 0, 0));
					if (v > max) {
						break;
					}
					t.add(v);
				}
				break;
			}
		}
		return t;
	}

	void drawX(Graphics2D g, List<Double> ticks) {
		g.setFont(Chart.font(labelSize));
		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.BLACK);
		int bottom = chart.plotY + chart.plotH;
		for (double t : ticks) {
			int x = (int) chart.px(t), y = bottom + 3;
			g.drawLine(x, bottom, x, y);
			for (String s : labels(t)) {
				y += fm.getHeight();
				g.drawString(s, x - fm.stringWidth(s) / 2, y - fm.getDescent());
			}
		}
	}

	/** A y axis is drawn when it is the main one, has layers or has a title. */
	void drawY(Graphics2D g) {
		if (!used && title == null && this != chart.yAxis()) {
			return;
		}
		int dir = align == 6 ? 1 : -1;
		int x = dir > 0 ? chart.plotX + chart.plotW + offset : chart.plotX - offset, widest = 0;
		g.setColor(Color.BLACK);
		g.drawLine(x, chart.plotY, x, chart.plotY + chart.plotH);
		g.setFont(Chart.font(labelSize));
		FontMetrics fm = g.getFontMetrics();
		for (double v : yTicks()) {
			String s = Chart.num(v);
			int y = (int) py(v), w = fm.stringWidth(s);
			widest = Math.max(widest, w);
			g.drawLine(x, y, x + 3 * dir, y);
			g.drawString(s, dir > 0 ? x + 5 : x - 5 - w, y + fm.getAscent() / 2 - 1);
		}
		if (title != null) {
			Graphics2D t = (Graphics2D) g.create();
			t.setFont(Chart.font(titleSize));
			t.translate(x + dir * (widest + 8), chart.plotY + chart.plotH / 2);
			t.rotate(dir * Math.PI / 2);
			t.drawString(title, -t.getFontMetrics().stringWidth(title) / 2, 0);
			t.dispose();
		}
	}
}
