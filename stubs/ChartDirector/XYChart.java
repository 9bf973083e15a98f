// Stand-in for the commercial ChartDirector library, which no package registry serves: only the
// members this project calls, drawn plainly with Java2D.
package ChartDirector;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An x/y chart that keeps the layers, axes, zones and legend it is given and draws them into an
 * image. The image map lists the drawn points and legend keys as HTML areas.
 */
public class XYChart {

	final int width, height;
	private final int background;
	int plotX, plotY, plotW, plotH;
	private PlotArea plotArea;
	private final Axis xAxis = new Axis(this, 0, 0), yAxis = new Axis(this, 4, 0), yAxis2 = new Axis(this, 6, 0);
	private final List<Axis> axes = new ArrayList<Axis>(Arrays.asList(yAxis, yAxis2));
	final List<Layer> layers = new ArrayList<Layer>();
	/** Fills between two lines: first line, second line, colour. */
	private final List<Object[]> interLines = new ArrayList<Object[]>();
	private LegendBox legend;
	private boolean antiAlias = true, clipping;
	private int dashPattern;
	/** Hot spots of the last drawing: rectangle, data set, point index. */
	private final List<Object[]> spots = new ArrayList<Object[]>();
	private boolean drawn;

	public XYChart(int width, int height, int background) {
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
		this.background = background;
	}

	public Axis xAxis() {
		return xAxis;
	}

	public Axis yAxis() {
		return yAxis;
	}

	public Axis yAxis2() {
		return yAxis2;
	}

	/** Alignment 4 puts the axis left of the plot area, 6 right; offset is its distance from it. */
	public Axis addAxis(int alignment, int offset) {
		Axis a = new Axis(this, alignment, offset);
		axes.add(a);
		return a;
	}

	public PlotArea setPlotArea(int x, int y, int w, int h) {
		plotX = x;
		plotY = y;
		plotW = w;
		plotH = h;
		return plotArea = new PlotArea();
	}

	/** The pattern holds the on and off lengths in its two low bytes; the grid is drawn with it. */
	public int dashLineColor(int color, int pattern) {
		// ChartDirector returns a dash colour for one use; here the colour comes back plain and
		// the last pattern dashes every grid line.
		dashPattern = pattern;
		return color;
	}

	public void setClipping() {
		clipping = true;
	}

	public LegendBox addLegend(int x, int y, boolean vertical) {
		return legend = new LegendBox(this, x, y, vertical ? 1 : 0);
	}

	/** noOfCols above 0 fixes the columns, below 0 the rows; 0 lays the keys out in a row. */
	public LegendBox addLegend2(int x, int y, int noOfCols) {
		return legend = new LegendBox(this, x, y, noOfCols);
	}

	public LegendBox layoutLegend() {
		legend.layout();
		return legend;
	}

	public LegendBox getLegend() {
		return legend;
	}

	public void setAntiAlias(boolean antiAlias) {
		this.antiAlias = antiAlias;
	}

	public LineLayer addLineLayer2() {
		return add(new LineLayer(this, Layer.LINE));
	}

	public Layer addScatterLayer(double[] x, double[] y, String name) {
		return addScatterLayer(x, y, name, 1, 7, 0x0000cc, 0);
	}

	/** Shapes: 1 square, 2 diamond, 7 circle, or a {@link Chart#StarShape}. */
	public LineLayer addScatterLayer(double[] x, double[] y, String name, int shape, int size, int fill, int edge) {
		LineLayer l = add(new LineLayer(this, Layer.SCATTER));
		l.setXData(x);
		DataSet d = l.addDataSet(y, fill, name);
		d.setDataColor(fill, edge);
		d.shape = shape;
		d.size = size;
		return l;
	}

	public LineLayer addStepLineLayer(double[] y, int color, String name) {
		LineLayer l = add(new LineLayer(this, Layer.STEP));
		l.addDataSet(y, color, name);
		return l;
	}

	/** Bars of the data sets are drawn side by side. */
	public BarLayer addBarLayer2(int multiBarType, int depth) {
		// multiBarType and depth are ignored, unlike ChartDirector, which stacks or overlaps the
		// bars and draws depth by them.
		return add(new BarLayer(this));
	}

	public void addInterLineLayer(DataSet line1, DataSet line2, int color, int color2) {
		// color2 is ignored; ChartDirector fills with it where the two lines cross the other way.
		interLines.add(new Object[] {line1, line2, color});
	}

	private <T extends Layer> T add(T layer) {
		layers.add(layer);
		return layer;
	}

	public synchronized Image makeImage() {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			antiAlias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			antiAlias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setColor(Chart.color(background));
		g.fillRect(0, 0, width, height);
		spots.clear();
		if (plotArea != null) {
			drawPlot(g);
		}
		if (legend != null) {
			legend.draw(g);
		}
		g.setFont(Chart.font(6));
		g.setColor(Color.GRAY);
		g.drawString("unregistered stand-in renderer", 2, height - 8);
		g.dispose();
		drawn = true;
		return image;
	}

	private void drawPlot(Graphics2D g) {
		xAxis.scaleX();
		for (Axis a : axes) {
			a.scaleY();
		}
		g.setColor(Chart.color(plotArea.background));
		g.fillRect(plotX, plotY, plotW, plotH);
		Shape clip = g.getClip();
		g.clipRect(plotX, plotY, plotW + 1, plotH + 1);
		for (double[] z : xAxis.zones) {
			double a = px(z[0]), b = px(z[1]);
			g.setColor(Chart.color((int) z[2]));
			g.fill(new Rectangle2D.Double(Math.min(a, b), plotY, Math.abs(b - a), plotH));
		}
		g.setColor(Chart.color(plotArea.grid));
		float on = dashPattern & 0xff, off = dashPattern >> 8 & 0xff;
		g.setStroke(on > 0 && off > 0 ? new BasicStroke(1, 0, 0, 10, new float[] {on, off}, 0) : new BasicStroke());
		List<Double> ticks = xAxis.xTicks(g);
		for (double t : ticks) {
			g.drawLine((int) px(t), plotY, (int) px(t), plotY + plotH);
		}
		Axis grid = yAxis.used || !yAxis2.used ? yAxis : yAxis2;
		for (double v : grid.yTicks()) {
			g.drawLine(plotX, (int) grid.py(v), plotX + plotW, (int) grid.py(v));
		}
		g.setStroke(new BasicStroke());
		if (!clipping) {
			g.setClip(clip);
		}
		for (Object[] fill : interLines) {
			Path2D p = new Path2D.Double();
			((DataSet) fill[0]).trace(p, false);
			((DataSet) fill[1]).trace(p, true);
			p.closePath();
			g.setColor(Chart.color((Integer) fill[2]));
			g.fill(p);
		}
		for (Layer l : layers) {
			l.draw(g);
		}
		g.setClip(clip);
		g.setColor(Color.GRAY);
		g.drawRect(plotX, plotY, plotW, plotH);
		xAxis.drawX(g, ticks);
		for (Axis a : axes) {
			a.drawY(g);
		}
	}

	/** Kept within 100000 pixels, which Java2D draws; a line from that far is flat on the plot. */
	double px(double x) {
		return Math.max(-1e5, Math.min(1e5, plotX + (x - xAxis.min) / (xAxis.max - xAxis.min) * plotW));
	}

	/** Points of named data sets inside the plot area are hot spots. */
	void spot(Rectangle2D r, DataSet d, int i) {
		if (!d.plainName().isEmpty() && r.intersects(plotX, plotY, plotW, plotH)) {
			spots.add(new Object[] {r.getBounds(), d, i});
		}
	}

	/**
	 * Areas of the drawn points. A layer's own url and extra attributes, where given, replace
	 * those passed here; the query format is the library's default.
	 */
	public synchronized String getHTMLImageMap(String url, String queryFormat, String extraAttr) {
		if (!drawn) {
			makeImage();
		}
		StringBuilder s = new StringBuilder();
		for (Object[] spot : spots) {
			DataSet d = (DataSet) spot[1];
			s.append(area((Rectangle) spot[0], d.layer.url.isEmpty() ? url : d.layer.url,
				d.layer.extra.isEmpty() ? extraAttr : d.layer.extra, d, (Integer) spot[2]));
		}
		return s.toString();
	}

	/** One area; its href carries the data set name (markup stripped) in the query. */
	static String area(Rectangle r, String url, String extraAttr, DataSet d, int i) {
		String href = d.fill(url, i, false);
		href += (href.indexOf('?') < 0 ? "?" : "&") + "dataSetName="
			+ URLEncoder.encode(d.plainName(), StandardCharsets.UTF_8);
		return "<area shape=\"rect\" coords=\"" + r.x + "," + r.y + "," + (r.x + r.width) + "," + (r.y + r.height)
			+ "\" href=\"" + href + "\" " + d.fill(extraAttr, i, true) + ">\n";
	}
}
