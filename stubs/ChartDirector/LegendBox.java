// Stand-in for the commercial ChartDirector library, which no package registry serves: only the
// members this project calls, drawn plainly with Java2D.
package ChartDirector;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The keys of the named data sets, in rows, columns or a row that wraps at the chart's edge. */
public class LegendBox {

	private final XYChart chart;
	private final int cols;
	private int x, y, background = 0xff000000, fontSize = 8, keySpacing = 5, keyWidth = 12, keyHeight = 12, width;
	/** Data set and its rectangle relative to the box. */
	private final List<Object[]> entries = new ArrayList<Object[]>();

	LegendBox(XYChart chart, int x, int y, int cols) {
		this.chart = chart;
		this.x = x;
		this.y = y;
		this.cols = cols;
	}

	public void setBackground(int color, int edgeColor) {
		// edgeColor is ignored here; ChartDirector draws the legend box border in that colour.
		background = color;
	}

	public void setFontSize(int size) {
		fontSize = size;
	}

	public void setKeySpacing(int spacing) {
		keySpacing = spacing;
	}

	public void setKeySize(int width, int height, int gap) {
		// The gap is ignored here; ChartDirector puts that gap between the key and its text.
		keyWidth = width;
		keyHeight = height;
	}

	public void setPos(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** The width once laid out (by {@link XYChart#layoutLegend} or drawing). */
	public int getWidth() {
		return width;
	}

	void layout() {
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(Chart.font(fontSize));
		List<Layer> layers = new ArrayList<Layer>(chart.layers);
		layers.sort(Comparator.comparingInt(l -> l.legendOrder));
		List<DataSet> keys = new ArrayList<DataSet>();
		int cell = 0, rowHeight = Math.max(keyHeight, fm.getHeight()) + 2;
		for (Layer l : layers) {
			for (DataSet d : l.dataSets) {
				if (l.legendMode != 2 && !d.plainName().isEmpty()) {
					keys.add(d);
					cell = Math.max(cell, keyWidth + 6 + fm.stringWidth(d.plainName()) + keySpacing);
				}
			}
		}
		int n = keys.size(), ncol = cols > 0 ? cols : cols < 0 ? (n - cols - 1) / -cols : 0, cx = 0, cy = 0;
		entries.clear();
		width = 0;
		for (int i = 0; i < n; i++) {
			int w = ncol > 0 ? cell : keyWidth + 6 + fm.stringWidth(keys.get(i).plainName()) + keySpacing;
			if (ncol > 0 ? i > 0 && i % ncol == 0 : cx > 0 && x + cx + w > chart.width) {
				cx = 0;
				cy += rowHeight;
			}
			entries.add(new Object[] {keys.get(i), new Rectangle(cx + 2, cy + 2, w, rowHeight)});
			cx += w;
			width = Math.max(width, cx + 4);
		}
	}

	void draw(Graphics2D g) {
		layout();
		g.setFont(Chart.font(fontSize));
		FontMetrics fm = g.getFontMetrics();
		if (!entries.isEmpty()) {
			Rectangle last = (Rectangle) entries.get(entries.size() - 1)[1];
			g.setColor(Chart.color(background));
			g.fillRect(x, y, width, last.y + last.height + 2);
		}
		for (Object[] e : entries) {
			DataSet d = (DataSet) e[0];
			Rectangle r = (Rectangle) e[1];
			d.drawKey(g, x + r.x, y + r.y + (r.height - keyHeight) / 2, keyWidth, keyHeight);
			g.setColor(d.textColor());
			g.drawString(d.plainName(), x + r.x + keyWidth + 4, y + r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
		}
	}

	/** Areas of the keys; the href carries the data set name in its query. */
	public String getHTMLImageMap(String url, String queryFormat, String extraAttr) {
		StringBuilder s = new StringBuilder();
		for (Object[] e : entries) {
			Rectangle r = new Rectangle((Rectangle) e[1]);
			r.translate(x, y);
			s.append(XYChart.area(r, url, extraAttr, (DataSet) e[0], -1));
		}
		return s.toString();
	}
}
