// Stand-in for the commercial ChartDirector library, which no package registry serves: only the
// members this project calls, drawn plainly with Java2D.
package ChartDirector;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/** The values of one series, its name (which may hold colour markup) and how its points look. */
public class DataSet {

	private static final Pattern FIELD = Pattern.compile("\\{(\\w+)(?:\\|([^}]*))?\\}");
	private static final Pattern COLOR = Pattern.compile("<\\*font,color=([0-9a-fA-F]{6})\\*>");

	final Layer layer;
	final double[] data;
	private final String name;
	int fill, edge, shape = 1, size = 7;
	private Image symbol;

	DataSet(Layer layer, double[] data, int color, String name) {
		this.layer = layer;
		this.data = data;
		this.name = name;
		fill = edge = color;
	}

	public void setDataColor(int fill, int edge) {
		this.fill = fill;
		this.edge = edge;
	}

	/** Draws each point as the image in the file (relative to the working directory). */
	public void setDataSymbol2(String imageFile) {
		symbol = new ImageIcon(imageFile).getImage();
	}

	String plainName() {
		return name == null ? "" : name.replaceAll("<\\*[^*]*\\*>", "");
	}

	Color textColor() {
		Matcher m = COLOR.matcher(name);
		return m.find() ? new Color(Integer.parseInt(m.group(1), 16)) : Color.BLACK;
	}

	/** Fills a template for point i (-1: a legend key), for an HTML attribute or a URL query. */
	String fill(String template, int i, boolean html) {
		Matcher m = FIELD.matcher(template);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String key = m.group(1), v = "";
			if (key.equals("dataSetName")) {
				v = plainName();
			} else if (i >= 0 && key.equals("value")) {
				v = Chart.num(data[i]);
			} else if (i >= 0 && key.equals("x")) {
				v = m.group(2) == null ? Chart.num(layer.x(i)) : Chart.format(layer.x(i), m.group(2));
			} else if (i >= 0 && key.matches("field\\d+")) {
				v = layer.field(Integer.parseInt(key.substring(5)), i);
			}
			v = html ? v.replace("&", "&amp;").replace("'", "&#39;") : URLEncoder.encode(v, StandardCharsets.UTF_8);
			m.appendReplacement(b, Matcher.quoteReplacement(v));
		}
		return m.appendTail(b).toString();
	}

	/** Adds the points of the line to the path, backwards if asked. */
	void trace(Path2D p, boolean backwards) {
		Axis a = layer.axis();
		for (int k = 0; k < data.length; k++) {
			int i = backwards ? data.length - 1 - k : k;
			double x = layer.chart.px(layer.x(i)), y = a.py(data[i]);
			if (p.getCurrentPoint() == null) {
				p.moveTo(x, y);
			} else {
				p.lineTo(x, y);
			}
		}
	}

	/** Draws the point's symbol centred on x, y and returns its bounds. */
	Rectangle2D drawSymbol(Graphics2D g, double x, double y, double size) {
		if (symbol != null && symbol.getWidth(null) > 0) {
			int w = symbol.getWidth(null), h = symbol.getHeight(null);
			g.drawImage(symbol, (int) (x - w / 2.0), (int) (y - h / 2.0), null);
			return new Rectangle2D.Double(x - w / 2.0, y - h / 2.0, w, h);
		}
		double r = size / 2;
		Shape s = new Rectangle2D.Double(x - r, y - r, size, size);
		if (shape == 7) {
			s = new Ellipse2D.Double(x - r, y - r, size, size);
		} else if (shape == 2 || shape > 0x100) {
			int n = shape == 2 ? 2 : shape - 0x100;
			Path2D p = new Path2D.Double();
			for (int k = 0; k < 2 * n; k++) {
				double a = -Math.PI / 2 + k * Math.PI / n, q = shape == 2 || k % 2 == 0 ? r : r * 0.45;
				if (k == 0) {
					p.moveTo(x + q * Math.cos(a), y + q * Math.sin(a));
				} else {
					p.lineTo(x + q * Math.cos(a), y + q * Math.sin(a));
				}
			}
			p.closePath();
			s = p;
		}
		g.setColor(Chart.color(fill));
		g.fill(s);
		g.setColor(Chart.color(edge));
		g.draw(s);
		return s.getBounds2D();
	}

	void drawKey(Graphics2D g, int x, int y, int w, int h) {
		if (layer.kind == Layer.LINE || layer.kind == Layer.STEP) {
			g.setColor(Chart.color(fill));
			g.setStroke(new BasicStroke(Math.min(layer.lineWidth, 3)));
			g.drawLine(x, y + h / 2, x + w, y + h / 2);
			g.setStroke(new BasicStroke());
		} else if (layer.kind == Layer.BAR) {
			g.setColor(Chart.color(fill));
			g.fillRect(x + 2, y + 2, w - 4, h - 4);
			g.setColor(Chart.color(edge));
			g.drawRect(x + 2, y + 2, w - 4, h - 4);
		} else {
			drawSymbol(g, x + w / 2.0, y + h / 2.0, Math.min(size, h));
		}
	}
}
