/*
 * Describes one data series on a chart: its title, a type name that selects a plotter class, how
 * many days back its data starts, its colours and Y axis, and its legend settings. It also holds a
 * free-form parameter map. Plotter code is expected to read these through the getters.
 */
package org.galvilio.clients.chart;

import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.galvilio.shared.Utils;

public class DataType {
	
	private static final Logger logger = Logger.getLogger(DataType.class);

	private String type;
	private long dateOffsetDays;
	private int fillColor, edgeColor;
	private String title;
	private HashMap<String, Object> params = new HashMap<String, Object>();
	private int yAxis = 1;

	private int legendOrder = 1;
	private boolean legend = true;

	public DataType(String name, String type, long dateOffsetDays, int yAxis, int fillColor, int edgeColor) {
		super();
		this.title = name;
		this.type = type;
		this.dateOffsetDays = dateOffsetDays;
		this.yAxis = yAxis;
		setFillColor(fillColor);
		setEdgeColor(edgeColor);
	}

	public DataType(String name, String type, long dateOffsetDays, int yAxis) {
		super();
		this.title = name;
		this.type = type;
		this.dateOffsetDays = dateOffsetDays;
		this.yAxis = yAxis;
		// This constructor passes -1 for both colours.
		setFillColor(-1);
		setEdgeColor(-1);
	}

	public String getTypeName() {
		return type;
	}

	public String getPlotterClassName() {
		// Builds the class name from the type name. For example, type "Line" gives
		// `org.galvilio.clients.chart.plotter.LinePlotter`.
		return "org.galvilio.clients.chart.plotter."+type+"Plotter";
	}

	public Date getMinDate() {
		// Subtracts whole days in milliseconds from the value of `Utils.timeLastMidnight()`. For
		// example, an offset of 7 subtracts 7 × 86,400,000 = 604,800,000 ms. The `L` keeps the
		// product in long arithmetic so large offsets do not overflow int.
		return new Date(Utils.timeLastMidnight()-(dateOffsetDays*1000L*60*60*24));
	}
	
	public void setFillColor(int color) {
		if (color < 0 && color > 0xffffff) {
			logger.error("Symbol color is out of range. Expected between 0x000000 (0) and 0xffffff (16777215). Got: " + color);
			return;					
		}
		this.fillColor = color;
	}

	public int getFillColor() {
		return fillColor;
	}
	
	public void setEdgeColor(int color) {
		if (color < 0 && color > 0xffffff) {
			logger.error("Symbol color is out of range. Expected between 0x000000 (0) and 0xffffff (16777215). Got: " + color);
			return;					
		}
		this.edgeColor = color;
	}

	public int getEdgeColor() {
		return edgeColor;
	}
	
	public String getTitle() {
		return title;
	}

	protected int getYAxis() {
		return yAxis;
	}
	
	/**
	 * A later call with the same name replaces the earlier value. `getParameter` returns null for
	 * a name that was never set.
	 */
	public void setParameter(String name, Object value) {
		params.put(name, value);
	}

	public Object getParameter(String name) {
		return params.get(name);
	}

	/**
	 * The order defaults to 1, and the legend is shown by default.
	 */
	public void setLegendOrder(int order) {
		legendOrder = order;
	}

	public int getLegendOrder() {
		return legendOrder;
	}
	
	public void setLegend(boolean legend) {
		this.legend = legend;
	}

	public boolean showLegend() {
		return legend;
	}
}
