// Stand-in for the commercial ChartDirector library, which no package registry serves: only the
// members this project calls, drawn plainly with Java2D.
package ChartDirector;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/** Data sets drawn one way (points, lines, step lines or bars) against one y axis. */
public class Layer {

	static final int SCATTER = 0, LINE = 1, STEP = 2, BAR = 3;

	final XYChart chart;
	final int kind;
	double[] xData;
	final List<DataSet> dataSets = new ArrayList<DataSet>();
	private final List<Object> fields = new ArrayList<Object>();
	private Axis axis;
	/** 2 keeps the layer out of the legend; layers are listed there by legendOrder. */
	int legendMode, legendOrder;
	String url = "", extra = "";
	int lineWidth = 1, barWidth = 10;

	Layer(XYChart chart, int kind) {
		this.chart = chart;
		this.kind = kind;
	}

	public void setLegendOrder(int dataSetOrder) {
		legendMode = dataSetOrder;
	}

	public void setLegendOrder(int dataSetOrder, int layerOrder) {
		legendMode = dataSetOrder;
		legendOrder = layerOrder;
	}

	/** Template fields: {dataSetName}, {value}, {x|date format}, {fieldN}. */
	public void setHTMLImageMap(String url, String queryFormat, String extraAttr) {
		// queryFormat is ignored here, while ChartDirector builds the query of each href from it.
		this.url = url;
		extra = extraAttr;
	}

	public DataSet addDataSet(double[] data, int color, String name) {
		DataSet d = new DataSet(this, data, color, name);
		dataSets.add(d);
		return d;
	}

	public DataSet addDataSet(double[] data, int color) {
		return addDataSet(data, color, null);
	}

	/** One x array for all data sets of the layer; without it the x of a point is its index. */
	public void setXData(double[] x) {
		xData = x;
	}

	public void setUseYAxis(Axis axis) {
		this.axis = axis;
	}

	public void addExtraField(double[] field) {
		fields.add(field);
	}

	public void addExtraField(String[] field) {
		fields.add(field);
	}

	public DataSet getDataSet(int i) {
		return dataSets.get(i);
	}

	Axis axis() {
		return axis == null ? chart.yAxis() : axis;
	}

	double x(int i) {
		return xData == null ? i : i < xData.length ? xData[i] : Double.NaN;
	}

	String field(int n, int i) {
		Object f = n < fields.size() ? fields.get(n) : null;
		if (f instanceof double[] && i < ((double[]) f).length) {
			return Chart.num(((double[]) f)[i]);
		}
		return f instanceof String[] && i < ((String[]) f).length ? ((String[]) f)[i] : "";
	}

	void draw(Graphics2D g) {
		Axis a = axis();
		for (int d = 0; d < dataSets.size(); d++) {
			DataSet s = dataSets.get(d);
			Path2D line = new Path2D.Double();
			for (int i = 0; i < s.data.length; i++) {
				double x = chart.px(x(i)), y = a.py(s.data[i]);
				if (Double.isNaN(x) || Double.isNaN(y)) {
					continue;
				}
				if (kind == BAR) {
					double base = a.py(0);
					Rectangle2D r = new Rectangle2D.Double(x - dataSets.size() * barWidth / 2.0 + d * barWidth,
						Math.min(y, base), barWidth, Math.abs(base - y));
					g.setColor(Chart.color(s.fill));
					g.fill(r);
					g.setColor(Chart.color(s.edge));
					g.draw(r);
					chart.spot(r, s, i);
					continue;
				}
				if (line.getCurrentPoint() == null) {
					line.moveTo(x, y);
				} else {
					if (kind == STEP) {
						line.lineTo(x, line.getCurrentPoint().getY());
					}
					line.lineTo(x, y);
				}
				chart.spot(kind == SCATTER ? s.drawSymbol(g, x, y, s.size) : new Rectangle2D.Double(x - 4, y - 4, 8, 8), s, i);
			}
			if (kind == LINE || kind == STEP) {
				g.setColor(Chart.color(s.fill));
				g.setStroke(new BasicStroke(lineWidth));
				g.draw(line);
				g.setStroke(new BasicStroke());
			}
		}
	}
}
