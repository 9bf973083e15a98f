/*
 * Holds the data types a chart shows, turns each into a plotter, and then runs fetching, plotting,
 * table setup and legend clicks through those plotters. Callers run create first, because
 * fetchData, plot, setupGui and setupTableModel all walk the plotters map it fills. Much of the
 * class converts between two horizontal scales: the chart viewer's view port, which is a fraction
 * of the current duration, and a real view port, which is a fraction of the span from the earliest
 * data to getMaxTime. Comparison mode starts the time axis at zero and sets the chunk count to
 * one. Optional zoom levels step through a sorted set.
 */
package org.galvilio.clients.chart;

import ChartDirector.Axis;
import ChartDirector.HotSpotEvent;
import ChartDirector.HotSpotListener;
import ChartDirector.LegendBox;
import ChartDirector.XYChart;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.galvilio.shared.Utils;
import org.galvilio.shared.cache.InvalidTimeSpanException;

public abstract class Definition implements HotSpotListener {

	private static final Logger logger = Logger.getLogger(Definition.class);
	/**
	 * Milliseconds in one day, 86,400,000.
	 */
	protected static final long oneDay = (24 * 60 * 60 * 1000);
	private List<DataType> dataTypes = new LinkedList<DataType> ();
	/**
	 * Keyed by data type title; a legend click's dataSetName is looked up against the same key.
	 */
	protected HashMap<String, Plotter> plotters = new HashMap<String, Plotter>();
	private int patientId;
	private int symbolSize;
	private long duration = 0;
	private long minDuration = 24 * 60 * 60;
	private long defaultDuration;
	private boolean comparisonMode = false;
    /**
     * Caches extra y axes by axis number; numbers 1 and 2 never land here because getYAxis returns
     * the chart's own two axes for them.
     */
    private Vector<Axis> axis = new Vector<Axis>(1);
	private MedicalChart chart;
	private boolean m_zoomEnabled = true;
	private static final int DEFAULT_NORMAL_CHUNK_COUNT = 5;
	private static final int DEFAULT_COMPARISON_CHUNK_COUNT = 1;
	static final long MINIMUM_CHUNK_DURATION = 24 * 60 * 60 * 1000L;
	private int chunkCount = DEFAULT_NORMAL_CHUNK_COUNT;
	private int currentChunk = 0;
	/**
	 * Ordered by ZoomLevel's own comparison; while null, the zoom methods return null or false.
	 */
	private TreeSet<ZoomLevel> zoomLevels = null;
	private ZoomLevel currentZoomLevel = null;

	public Definition(MedicalChart chart, boolean zoomEnabled, int symbolSize) {
		this.chart = chart;
		this.symbolSize = symbolSize;
		this.m_zoomEnabled = zoomEnabled;
		setZoomLevels(zoomLevels);
	}

	boolean getZoomEnabled() {
		return m_zoomEnabled;
	}

	protected void addDataType(DataType dataType) {
		// The legend order is the index at insertion, so the first type added gets 0.
		dataType.setLegendOrder(dataTypes.size());
		dataTypes.add(dataType);
	}

	synchronized void create() {
		patientId = chart.getPatientId();
		chart.getChartViewer().addHotSpotListener(this);
		// Recreate all plotters for this definition.
        plotters.clear();
		for (DataType dataType : dataTypes) {
			logger.debug("Creating plotter for: " + dataType.getTypeName() + " :: "
                + dataType.getPlotterClassName() + " :: " + dataType.getTitle());
			Plotter plotter = null;
			try {
				// The named class needs an accessible no-argument constructor; each lookup failure
				// becomes an unchecked exception naming the data type.
				plotter = (Plotter)Class.forName(dataType.getPlotterClassName()).newInstance();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Plotter class not found: " + dataType.getTypeName());
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Illegal access exception while attempting to instantiate plotter class for "
					+ dataType.getTypeName());
			} catch (InstantiationException e) {
				throw new RuntimeException("Instantiation exception while attempting to instantiate plotter class for "
					+ dataType.getTypeName());
			}

			if (plotter == null) {
				logger.error("Null plotter created for " + dataType.getPlotterClassName());
			} else {
				plotter.setup(chart.getClient(), this, patientId, dataType, comparisonMode, symbolSize);
				plotter.fetchEarliestDataTime();
				// A second data type with the same title replaces the earlier plotter in the map.
				plotters.put(dataType.getTitle(), plotter);
			}
		}
	}

	synchronized void setupGui(JPanel menuPanel) {
		for (Plotter plotter : plotters.values()) {
			plotter.setupGui(menuPanel, chart);
		}
	}

	public synchronized void fetchData() throws InvalidTimeSpanException {
		logger.debug("Setting up count down latch with size: " + plotters.size());
		// await below returns only after the latch has been counted down once per plotter; with no
		// plotters it returns at once.
		CountDownLatch cdLatch = new CountDownLatch(plotters.size());
		for (Map.Entry<String, Plotter> entry : plotters.entrySet()) {
			Plotter plotter = entry.getValue();
			logger.debug("Starting fetchData: " + entry.getKey() + " :: " + plotter.getClass().getName());
			plotter.setCDLatch(cdLatch);
			// Each plotter runs on its own new thread, so the fetches overlap while this method
			// holds the lock.
			new Thread(plotter).start();
		}

		try {
			cdLatch.await();

		} catch (InterruptedException ex) {
			// On interrupt the method logs and returns, possibly before every fetch has finished.
			logger.error("Unhandled interrupted exception", ex);
		}
	}

	public synchronized void plot(XYChart c) {
        // Cached extra axes were added to an earlier chart, so they are dropped before plotting
        // onto c.
        clearAxis();
		for (Plotter plotter : plotters.values()) {
            plotter.plot(c, getYAxis(c, plotter.getYAxis()));
		}
	}

	protected Axis getYAxis(XYChart c, int num) {
        if (num == 1) {
            return c.yAxis();
        }
        if (num == 2) {
            return c.yAxis2();
        }
        Axis retVal = null;
        try {
            // Vector.get throws for an index at or past the size; catching it lets a missing slot
            // read as null.
            retVal = axis.get(num);
        } catch (ArrayIndexOutOfBoundsException ex) {}
        if (retVal == null) {
            // Grows the vector so that index num exists. set then stores the axis at num, leaving
            // the other slots where they are.
            if (axis.size() <= num) {
                axis.setSize(num + 1);
            }
            // Odd axis numbers go on the left (4), even ones on the right (6).
            int alignment = 4;
            if (num % 2 == 0) {
                alignment = 6;
            }
            logger.debug("getYAxis: Creating axis: " + num);
            // addAxis is given 45 plus the chart font size as its offset, so a 10-point font gives
            // 55.
            retVal = c.addAxis(alignment, 45 + getFontSize());
            axis.set(num, retVal);
        }
        logger.debug("getYAxis: " + num + " :: retVal: " + retVal + " :: axis.size: " + axis.size());
        return retVal;
    }

    protected void clearAxis() {
        axis.clear();
    }

    int getYAxisCountLeft() {
        // Starts at 1 so the main left axis always counts; the highest odd number n covers (n + 1)
        // / 2 axes, so types on axes 1, 3 and 5 give 3.
        int retVal = 1;
        for (DataType type : dataTypes) {
            int tmp = type.getYAxis();
            if (tmp > retVal && tmp % 2 != 0) {
                retVal = tmp;
            }
        }
        return (retVal + 1) / 2;
    }

    int getYAxisCountRight() {
        // Starts at 2 so the main right axis always counts; types on axes 2 and 6 give 6 / 2 = 3.
        int retVal = 2;
        for (DataType type : dataTypes) {
            int tmp = type.getYAxis();
            if (tmp > retVal && tmp % 2 == 0) {
                retVal = tmp;
            }
        }
        return retVal / 2;
    }

	protected void setDurationDays(int days) {
		// days is widened to long when multiplied by oneDay, so 30 days gives 2,592,000,000 ms
		// without int overflow.
		setDuration(days * oneDay);
		// The value set here becomes the one getDefaultDuration returns.
		defaultDuration = getDuration();
	}

	private void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * @return The difference in milliseconds between the maximum time and
	 * the earliest piece of data, or the duration in comparison mode.
	 */
	long getMaxDuration() {
		if (comparisonMode) {
			return getDuration();
		} else {
			return getMaxTime() - getEarliestDataTime();
		}
	}

	public long getDuration() {
		return duration;
	}

	public Date getViewPortStartDate() {

		if (logger.isTraceEnabled()) {
			logger.trace("getVPStartDate: minDate: " + getMinDate().getTime() + " :: Date: " + getMinDate());
			logger.trace("getVPStartDate: vpLeft: " + chart.getChartViewer().getViewPortLeft());
		}

		// The chart's left is a fraction of the duration window starting at getMinDate; with a
		// 7-day duration and a left of 0.5, the start is 3.5 days after the minimum date.
		long startTime = getMinDate().getTime()
			+ Math.round(chart.getChartViewer().getViewPortLeft()
					* getDuration());

		// Cut the start date off at the earliest data time
		if (startTime < getEarliestDataTime()) {
			startTime = getEarliestDataTime();
		}

		return new Date(startTime);
	}

	public Date getViewPortEndDate() {
		// Built on the start after clamping, so a clamped start moves the end forward by the same
		// amount.
		return new Date(getViewPortStartDate().getTime() + Math
				.round(chart.getChartViewer().getViewPortWidth()
						* getDuration()));
	}

	protected long getViewPortDuration() {
		// A view port width of 0.25 over a 28-day duration gives 7 days.
		return Math.round(chart.getChartViewer().getViewPortWidth() 
				* getDuration());
	}

	public void setupAxisX(XYChart c) {
		logger.info("setupAxisX: Unimplemented.");
	}

	public void setupAxisY(XYChart c) {
		logger.info("setupAxisY: Unimplemented.");
	}

	protected void setMinDuration(long minDuration) {
		// Takes seconds and stores milliseconds: 3600 becomes 3,600,000.
		this.minDuration = minDuration * 1000L;
	}

	public long getMinDuration() {
		return this.minDuration;
	}

	public synchronized void setupTableModel(MedicalTableModel model) {

		String currentDef = model.getDefinitionName();
		String thisDefName = this.getClass().getName();

		// Matching is by class name, so any instance of the same subclass counts as already set
		// up.
		if (currentDef != null && currentDef.equals(thisDefName)) {
			logger.debug("setupTableModel: Already using this definition - aborting.");
			return;
		}

		model.setComparisonMode(comparisonMode);

		for (Plotter plotter : plotters.values()) {
			plotter.setupTable(model);
		}

		// Recorded after the plotters have added their parts, so the check above matches on the
		// next call.
		model.setDefinitionName(thisDefName);

		logger.debug("setupTableModel: Complete");
	}

	protected void setComparisonMode(boolean comparisonMode) {
		this.comparisonMode = comparisonMode;
		this.chunkCount = comparisonMode ? DEFAULT_COMPARISON_CHUNK_COUNT : DEFAULT_NORMAL_CHUNK_COUNT;
	}

	protected int getFontSize() {
		return chart.getChartFontSize();
	}

	void setupLegend(XYChart c) {
		LegendBox legendBox = c.addLegend(50, 10, false);
		legendBox.setBackground(-16777216, -16777216);
		legendBox.setFontSize(getFontSize());
		legendBox.setKeySpacing(8);
		legendBox.setKeySize(24, 24, 5);
	}

	public synchronized void hotSpotClicked(HotSpotEvent event) {
		// Every definition shown once stays a listener; only the chart's current one acts.
		if (event.isConsumed() || chart.getDefinition() != this) {
			return;
		}
		logger.debug("hotSpotClicked: " + event);
		Hashtable attrValues = event.getAttrValues();
		logger.debug("hotSpotClicked: attrValues: " + event.getAttrValues());
		// dataSetName comes from the image map; MedicalChartViewer.updateImageMap adds legend=1
		// only to legend hot spots, which the check below relies on.
		Object dataSetNameObj = attrValues.get("dataSetName");

		if (dataSetNameObj == null) {
			return;
		}
		String dataSetName = (String)dataSetNameObj;

		// Make sure this was the legend by including a value, returning if it wasnt.
		if (attrValues.get("legend") == null) {
			logger.debug("Not a legend item. Aborting.");
			return;
		}

		// Plotters are keyed by title, so the data set name has to equal a data type's title.
		Plotter plotter = plotters.get(dataSetName);

		if (plotter == null) {
			logger.debug("Unable to locate plotter for data set: " + dataSetName);
			return;
		}

		// Consumed before toggling, so any other definition listening on the same viewer skips
		// this click.
		event.consume();

		plotter.toggleVisible();

		if (dataSetName.equals("BGL")) {
			// Also toggle the BGP plotter if it exists
			plotter = plotters.get("BGP");
			if (plotter != null) {
				logger.debug("Additionally toggling BGP plotter.");
				plotter.toggleVisible();
			} else {
				logger.debug("Unable to locate BGP plotter");
			}
		}

		// Redraws from data already fetched, then rebuilds the hot spots, because visibility
		// changes what the chart draws.
		chart.refreshNoFetch();

		chart.getChartViewer().updateImageMap();
	}

	public void hotSpotEntered(HotSpotEvent event) {}
	public void hotSpotExited(HotSpotEvent event) {}
	public void hotSpotPressed(HotSpotEvent event) {}
	public void hotSpotReleased(HotSpotEvent event) {}

	int getChunkCount() {
		int count = chunkCount;
		// A view port of one day or less counts as a single chunk whatever chunkCount holds.
		if (getViewPortDuration() <= MINIMUM_CHUNK_DURATION) {
			return 1;
		}
		logger.debug("getChunkCount() = " + count + " (duration=" + getViewPortDuration() + ")");
		return count;
	}

	int getCurrentChunk() {
		return currentChunk;
	}

	void incrementCurrentChunk() {
		logger.debug("incrementCurrentChunk");
		// Lowers the counter by one; resetCurrentChunk starts it at the chunk count plus one, so
		// with 5 chunks it reads 6, then 5, 4 and so on.
		currentChunk--;
		logger.debug("currentChunk=" + currentChunk);
	}

	void resetCurrentChunk() {
		int newChunk = getChunkCount() + 1;
		logger.debug("resetCurrentChunk to " + newChunk);
		currentChunk = newChunk;
	}

	private long getEarliestDataTime() {
		// Starting from the current time keeps the result from passing now; with no plotters it is
		// now, passed through Utils.timeAtMidnight.
		long earliest = System.currentTimeMillis();
		for (Plotter plotter : plotters.values()) {
			if (plotter.getEarliestDataTime() < earliest) {
				earliest = plotter.getEarliestDataTime();
			}
		}
		return Utils.timeAtMidnight(earliest);
	}

	double getRealViewPortWidth() {
		double vpWidth = chart.getChartViewer().getViewPortWidth();
		// In comparison mode, or when the duration spans all data, the two scales coincide;
		// otherwise the chart width is scaled by duration over max duration, so 0.5 of 10 days
		// within 40 days gives 0.125.
		if (getDuration() == getMaxDuration()) {
			logger.trace("duration == max duration: returning chart vp width: " + vpWidth);
			return vpWidth;

		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("getRealViewPortWidth: vpWidth: " + vpWidth);
				logger.trace("getRealViewPortWidth: duration: " + getDuration() 
						+ " :: days: " + getDuration() / (24 * 60 * 60 * 1000));
				logger.trace("getRealViewPortWidth: maxDuration: " + getMaxDuration()
						+ " :: days: " + getMaxDuration() / (24 * 60 * 60 * 1000));
				logger.trace("getRealViewPortWidth: Real ViewPort Width: "
						+ vpWidth * getDuration() / getMaxDuration());
			}
			return vpWidth * getDuration() / getMaxDuration();
		}
	}

	protected final Date getMinDate() {
		if (comparisonMode) {
			// In comparison mode the axis starts at epoch zero and runs to getMaxTime, which then
			// equals the duration.
			return new Date(0);
		} else {
			return new Date(getMaxTime() - getDuration());
		}
	}

	double getRealViewPortLeft() {

		// If the duration equals the max duration, return the chart view port.
		// otherwise calculate the position relative to the earliest piece of data
		// and the maximum date.
		
		if (getDuration() == getMaxDuration()) {
			return chart.getChartViewer().getViewPortLeft();
		}

		if (logger.isTraceEnabled()) {
			logger.trace("getRealViewPortLeft:      vpStartTime: " + getViewPortStartDate().getTime() + " :: Date: " + getViewPortStartDate());
			logger.trace("getRealViewPortLeft: earliestDataTime: " + getEarliestDataTime() + " :: Date: " + new Date(getEarliestDataTime()));
			logger.trace("getRealViewPortLeft: maxDuration: " + getMaxDuration() + " :: Days: " + (getMaxDuration()) / (24 * 60 * 60 * 1000));
		}

		// Measured from the earliest data time: a start 10 days after it within a 40-day max
		// duration gives 0.25.
		double realVPLeft = (double)(getViewPortStartDate().getTime() - getEarliestDataTime()) / getMaxDuration();
		
		logger.trace("getRealViewPortLeft: realVPLeft: " + realVPLeft);

		if (realVPLeft < 0) {
			realVPLeft = 0;
		}

		return realVPLeft;
	}

	double getRealViewPortRight() {
		return getRealViewPortLeft() + getRealViewPortWidth();
	}


	public void setRealViewPortWidth(double newWidth) {
		// Inverse of getRealViewPortWidth: 0.125 with a 40-day max and a 10-day duration gives a
		// chart width of 0.5.
		double chartVPWidth = (newWidth * getMaxDuration()) / getDuration();
		logger.trace("setRealViewPortWidth: " + chartVPWidth);
		chart.getChartViewer().setViewPortWidth(chartVPWidth);
	}

	private long getDataPortLeftTime() {
		if (comparisonMode) {
			return 0;
		} else {
			// The window's left edge, never earlier than the earliest data.
			long vpLeftTime = getMaxTime() - getDuration();
			if (vpLeftTime < getEarliestDataTime()) {
				return getEarliestDataTime();
			}
			return vpLeftTime;
		}
	}

	public long pointToTime(double point) {
		// Point 0 is the earliest data time and 1 is that plus the max duration; timeToPoint below
		// maps the other way.
		return getEarliestDataTime() + (long)(point * (double)getMaxDuration());
	}

	public double timeToPoint(long time) {
		return (double)(time - getEarliestDataTime()) / getMaxDuration();
	}

	public void setRealViewPortLeft(double newVPLeft) {
		// In comparison mode, and when the duration covers all data, the value goes to the viewer
		// unchanged.
		if (comparisonMode) {
			chart.getChartViewer().setViewPortLeft(newVPLeft);
			return;
		} else if (getDuration() == getMaxDuration()) {
			chart.getChartViewer().setViewPortLeft(newVPLeft);
			return;
		}

		// Clamped so the real view port stays within 0 to 1.
		if (newVPLeft < 0) {
			newVPLeft = 0;
		} else if (newVPLeft + getRealViewPortWidth() > 1) {
			newVPLeft = 1 - getRealViewPortWidth();
		}

		long newVPLeftTime = pointToTime(newVPLeft);

		if (newVPLeftTime < getDataPortLeftTime()) {
			logger.trace("Updating duration");
			// The new VP left time is < dataPortLeftTime.
			// Extend the duration back to it, keeping the real width.
			
			double oldWidth = getRealViewPortWidth();
			setDuration(getMaxTime() - newVPLeftTime);
			setRealViewPortWidth(oldWidth);
		}

		// Converted back to the chart scale of the duration window, so any duration change above
		// has to come first; 2 days past the data port left in a 10-day duration gives 0.2.
		double chartVPLeft = (double)(newVPLeftTime
				- getDataPortLeftTime()) / (double)getDuration();

		chart.getChartViewer().setViewPortLeft(chartVPLeft);

		if (logger.isTraceEnabled()) {
			logger.trace("setRealViewPortLeft: newVPLeft: " + newVPLeft);
			logger.trace("setRealViewPortLeft:      newVPLeft Time: " + newVPLeftTime + " :: Date: " + new Date(newVPLeftTime));
			logger.trace("setRealViewPortLeft:       VP Start Date: " + getViewPortStartDate().getTime() + " :: Date: " + getViewPortStartDate());
			logger.trace("setRealViewPortLeft: data port Left Time: " + getDataPortLeftTime() + " :: date: " + new Date(getDataPortLeftTime()));
			logger.trace("setRealViewPortLeft: Duration: " + getDuration() + " :: Days: " + (getDuration() / (24 * 60 * 60 * 1000)));
			logger.trace("setRealViewPortLeft: chartVPLeft: " + chartVPLeft);
		}
	}

	/**
	 * @return If comparison mode is in use, a time based solely on the duration.
	 * Otherwise, midnight one day after the current time.
	 */
	public long getMaxTime() {
		if (comparisonMode) {
			return getDuration();
		} else {
			// Return midnight, 1 day into the future.
			return Utils.timeAtMidnight(System.currentTimeMillis() + oneDay);
		}
	}

	long getDefaultDuration() {
		return defaultDuration;
	}

	protected void setZoomLevels(TreeSet<ZoomLevel> zoomLevels) {
		this.zoomLevels = zoomLevels;
	}

	public ZoomLevel getCurrentZoomLevel() {
		return currentZoomLevel;
	}

	protected void setCurrentZoomLevel(ZoomLevel level) {
		this.currentZoomLevel = level;
	}

	/** @return The new ZoomLevel */
	public ZoomLevel zoomIn() {
		if (zoomLevels == null) {
			return null;
		}
		// lower gives the next smaller level in the set's order; at the smallest, the current
		// level stays.
		ZoomLevel tmpZoomLevel = zoomLevels.lower(currentZoomLevel);
		if (tmpZoomLevel != null) {
			currentZoomLevel = tmpZoomLevel;
		}
		return getCurrentZoomLevel();
	}

	/** @return The new ZoomLevel */
	public ZoomLevel zoomOut() {
		if (zoomLevels == null) {
			return null;
		}
		// higher gives the next larger level; at the largest, the current level stays.
		ZoomLevel tmpZoomLevel = zoomLevels.higher(currentZoomLevel);
		if (tmpZoomLevel != null) {
			currentZoomLevel = tmpZoomLevel;
		}
		return getCurrentZoomLevel();
	}

	public ZoomLevel getMaxZoomLevel() {
		// TreeSet.last and first throw NoSuchElementException on an empty set.
		return (zoomLevels == null) ? null : zoomLevels.last();
	}

	public ZoomLevel getMinZoomLevel() {
		return (zoomLevels == null) ? null : zoomLevels.first();
	}

	public boolean isAtMaxZoomLevel() {
		// Compares with the largest level; with no level set, the answer is false.
		return (zoomLevels == null) ? false : getCurrentZoomLevel().equals(getMaxZoomLevel());
	}

	public boolean isAtMinZoomLevel() {
		return (zoomLevels == null) ? false : getCurrentZoomLevel().equals(getMinZoomLevel());
	}
}
