package org.galvilio.clients.chart;

import ChartDirector.Axis;
import ChartDirector.Layer;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JPanel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;
import org.galvilio.clients.Client;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.cache.CacheChunk;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.CacheResponseListener;
import org.galvilio.shared.cache.InvalidTimeSpanException;
import org.galvilio.shared.cache.RequestType;

/**
 * Subclasses fetch data in run(), must call tripCDLatch() when finished, and must have setup()
 * called before plot() or the accessors that read dataType or definition.
 */
public abstract class Plotter implements Runnable, CacheResponseListener {
	
	private static final Logger logger = Logger.getLogger(Plotter.class);

	//objects which may be needed for tooltips and colors
	/**
	 * How many pixels wide this symbol is. Should keep direct references to this value - it might change.
	 */
	protected int symbolSize;
	protected int patientId;
	protected Client client;
	/**
	 * Stays null until setCDLatch is called; tripCDLatch then only logs an error.
	 */
	private CountDownLatch latch = null;

	/**
	 * -1 means unset; the setters reject anything outside 0x000000 to 0xFFFFFF.
	 */
	protected int defaultFillColor = -1;
	protected int defaultEdgeColor = -1;
	
	private boolean comparisonMode;
	private DataType dataType = null;
	
	private boolean visible = true;
	
	/**
	 * Also serves as the monitor that handleCacheResponse notifies and fetchEarliestDataTime waits
	 * on.
	 */
	protected List<CacheChunk> receivedChunk = new ArrayList<CacheChunk>();;
	
	protected Definition definition;

	/**
	 * Defaults to construction time, so getEarliestDataTime falls back to now minus the default
	 * duration until a real earliest time is set.
	 */
	private long earliestTime = System.currentTimeMillis();
	
	private Class<? extends Identifiable> dataClass;
	
	// Every Plotter should know the class of data it searches for
	protected Plotter(Class<? extends Identifiable> dataClass) {
		this.dataClass = dataClass;
	}
	
	/**
	 * Sets up the Plotter for plotting.
	 * @param client
	 * @param definition
	 * @param patientId
	 * @param dataType
	 * @param comparisonMode
	 * @param symbolSize
	 */
	public void setup(Client client, Definition definition, int patientId, DataType dataType, boolean comparisonMode, int symbolSize) {
		this.client = client;
		this.patientId = patientId;
		this.dataType = dataType;
		this.comparisonMode = comparisonMode;
		this.symbolSize = symbolSize;
		this.definition = definition;
	}
	
	/**
	 * Call this method to plot this data on the chart. The chart will be given to you and you have to add the data series etc. The Axis is the X Axis (bottom).
	 * @param chart
	 * @param bottomX
	 */
	public void plot(XYChart chart, Axis bottomX) {
		logger.debug("Plotter.plot(XYChart, Axis)");
		// client is only assigned in setup(), so a null client means setup() has not run.
		if(client==null) { throw new RuntimeException("Plotter: Must run setup() first!"); }
	}
	
	/**
	 * Use this plot to plot on an existing Layer. The Layer contains the data series created in XYChart chart. The Axis is the X Axis (bottom).
	 * @param chart
	 * @param layer
	 * @param bottomX
	 */
	public void plot(XYChart chart, Layer layer, Axis bottomX) {
		logger.debug("Plotter.plot(XYChart, Layer, Axis)");
		if(client==null) { throw new RuntimeException("Plotter: Must run setup() first!"); }
	}
	
	/**
	 * Called for data retrieval and processing.
	 */
	@Override
	public abstract void run() throws InvalidTimeSpanException;
	
	/**
	 * The CountDownLatch object counts down from a several number (number of different plots that
	 * need to be made on a particular {@link org.galvilio.clients.chart.Definition}. Once this reaches zero
	 * then all the plotters have done what they need to do and the definition can proceed. This is set 
	 * with this method.
	 * @param latch
	 */
	void setCDLatch(CountDownLatch latch) {
		this.latch = latch;
	}
	
	/**
	 * Any {@link org.galvilio.clients.chart.Plotter} which seeks to be run should call this method once it
	 * has completed its work. Failing to do so will cause the chart building phase to hang. This method
	 * counts down the internal CountDownLatch argument which was set by {@link #setCDLatch(CountDownLatch)}
	 */
	protected void tripCDLatch() {
		if(latch==null) {
			logger.error("tripCDLatch: No latch found!");
			return;
		}
		logger.debug("tripCDLatch: tripped: "+this.getClass().getName());
		latch.countDown();
	}
	
	
	/**
	 * Any Plotter which seeks to display its values on a table should implement this method and add
	 * necessary columns and values to the model.
	 * @param defaultTableModel
	 */
	public void setupTable(MedicalTableModel defaultTableModel) {
		logger.info("setupTable: Not implemented for class " + this.getClass().getName());
	}
	
	
	public TableCellRenderer getTableCellRenderer() {
		logger.info("getTableCellRenderer: Not implemented for class " + this.getClass().getName());
		return new DefaultTableCellRenderer();
	}
	
	/**
	 * Used to make the charts symbols more visible on the white background. If the DataType has a fill color then
	 * that is used (if it exists) otherwise
	 * the defaultFillColor will be used.
	 * @return
	 */
	protected int getFillColor() {
		int c = dataType.getFillColor();
		// -1 from the DataType means it has no own color, so the plotter default is used.
		if(c==-1) { return defaultFillColor; }
		return c;
	}
	
	/**
	 * Used to make the charts symbols more visible on the white background. Instead of plotting a 
	 * series in, say, sky blue, it can be plotted in a darker and more visible blue. If the DataType has an edge color then
	 * that is used (if it exists) otherwise
	 * the defaultEdgeColor will be used.
	 */
	protected int getEdgeColor() {
		int c = dataType.getEdgeColor();
		if(c==-1) { return defaultEdgeColor; }
		return c;
	}
	
	/**
	 * Returns the (translated) name of this datatype
	 * @return
	 */
	protected String getTitle() {
		return dataType.getTitle();
	}
	
	/**
	 * Returns the (translated) name of this datatype, with font coding for the colour depending
	 * on whether the data is visible or not.
	 */
	protected String getLegendTitle() {
		String title = dataType.getTitle()+"";
		String legendTitle;
		if(visible) {
			//black
			legendTitle = "<*font,color=000000*>" + title;
		} else {
			//grey
			legendTitle = "<*font,color=666666*>" + title;
		}
		return legendTitle;
	}
	
	/**
	 * True if we are overlaying more than one day.
	 * @return
	 */
	protected boolean getComparisonMode() {
		return comparisonMode;
	}
	
	/**
	 * Retrieve the parameter object from the DataType
	 * @param key
	 * @return
	 */
	protected Object getParameter(String key) {
		return dataType.getParameter(key);
	}
	
	/**
	 * The default fill color
	 * @param defaultFillColor
	 */
	protected void setDefaultFillColor(int defaultFillColor) {
		if(defaultFillColor < 0 || defaultFillColor > 0xFFFFFF) {
			logger.error("Symbol color is out of range. Expected between 0x000000 (0) and 0xffffff (16777215). Got: "
					+ defaultFillColor);
			return;
		}
		this.defaultFillColor = defaultFillColor; 
	}
	
	/**
	 * The Default Edge Color
	 * @param defaultEdgeColor
	 */
	protected void setDefaultEdgeColor(int defaultEdgeColor) { 
		if(defaultEdgeColor < 0 || defaultEdgeColor > 0xFFFFFF) {
			logger.error("Symbol color is out of range. Expected between 0x000000 (0) and 0xffffff (16777215). Got: "
					+ defaultEdgeColor);
			return;
		}
		this.defaultEdgeColor = defaultEdgeColor; 
	}
	
	/**
	 * Which y axis to use, as given by the DataType.
	 * @return
	 */
	public int getYAxis() {
		return dataType.getYAxis();
	}
	
	/**
	 * Lets this plotter add its own controls to the given panel.
	 * @param p
	 * @param medicalChart 
	 */
	public void setupGui(JPanel p, MedicalChart medicalChart) {
		logger.info("setupGui: Not implemented for class " + this.getClass().getName());		
	}
	
	/**
	 * Sets the legend order of the layer: hidden if the DataType shows no legend,
	 * otherwise normal order at the DataType's legend position.
	 * @param mainLayer
	 */
	protected void setupLegend(Layer mainLayer) {
		if(!dataType.showLegend()) {
			// Passing 2 here is how a DataType that shows no legend is kept out of it.
			mainLayer.setLegendOrder(2);
			return;
		}
		
		mainLayer.setLegendOrder(0, 		dataType.getLegendOrder());
	}
	
	/**
	 * The real minimum value. If in comparison mode this is the one we're plotting
	 * @return
	 */
	protected Date getMinDate() {
		if(comparisonMode) {
			return dataType.getMinDate();
		} else {
			return new Date(definition.pointToTime(definition.getRealViewPortLeft()));
		}
	}
	
	/**
	 * The maximum date value. I.e. the minimum plus the duration of the chart
	 * @return
	 */
	protected Date getMaxDate() {
		if(getComparisonMode()) {
			return new Date(getMinDate().getTime() + definition.getDuration());
		} else {
			logger.trace("vp Real Left: "+definition.getRealViewPortLeft());
			logger.trace("vp Real Width: "+definition.getRealViewPortWidth());
			return new Date(definition.pointToTime(definition.getRealViewPortLeft() +
					definition.getRealViewPortWidth()));
		}
	}
	
	/**
	 * Sets up the tool tip of the layer, with the date shown separately in comparison mode.
	 */
	protected void setupToolTip(Layer layer)  {
		if(getComparisonMode()) {
			String date = Utils.formatDate(getMinDate()) + "";
			layer.setHTMLImageMap("", "", "title='{dataSetName}: {value} - {x|" + ChartUtils.getLocaleMediumTimeFormat() + "} - "+date+"'");
		} else {
			layer.setHTMLImageMap("", "", "title='{dataSetName}: {value} - {x|" + ChartUtils.getLocaleMediumDateFormat() + " " 
					+ ChartUtils.getLocaleMediumTimeFormat() + "}'");
		}
		
	}
	
	/**
	 * Toggles the visibility of the plot and makes the legend black/grey.
	 */
	void toggleVisible() {
		visible = !visible;
	}

	/**
	 * True if the plot is visible
	 * @return
	 */
	public boolean getVisible() {
		return visible;
	}
	
	/**
	 * Implemented individually by each plotter type
	 * @param chart
	 * @param string
	 */
	public void addLegendEntry(XYChart chart, String string) {
		logger.debug("addLegendEntry: Unimplemented.");	
	}
	
	/**
	 * This is called when a chunk is retrieved from the cache. If this happens then the plotter
	 * should process it. The process method will be dependent on the data type being requested.
	 */
	@Override
	public void handleCacheResponse(CacheChunk chunkRetrieved) {
		// The add and the notify happen under the same monitor that fetchEarliestDataTime waits
		// on.
		synchronized(receivedChunk) {
			// Most of the Plotters will use a List to store objects retrieved from the Cache
			receivedChunk.add(chunkRetrieved);
			logger.debug("Received chunk from cache ("+receivedChunk.size()+")");
			receivedChunk.notify();
		}
	}
	
	/**
	 * Removes and returns the first received Cache Chunk
	 * @return
	 */
	protected synchronized CacheChunk getCacheChunk() {
		synchronized(receivedChunk) {
			return receivedChunk.remove(0);
		}
	}
	
	/**
	 * Returns the number of chunks that should be used within the definition
	 */
	protected int getChunkCount() {
		return definition.getChunkCount();
	}
	
	/**
	 * Returns the number of the chunk currently being processed within the definition
	 */
	protected int getCurrentChunk() {
		return definition.getCurrentChunk();
	}
	
	/**
	 * Calculates the duration of the time window being viewed
	 * @return
	 */
	protected long getDuration() {
		logger.trace("max date: "+getMaxDate());
		logger.trace("min date: "+getMinDate());
		return getMaxDate().getTime() - getMinDate().getTime();
	}
	
	/**
	 * Return the start time of the view chunk
	 */
	protected long getChunkStartTime() {
		long duration = getDuration();
		// If the time selected is less or equal than one day then 
		// this method should return the start value of the data loaded
		// in the plotter's data series.
		if(duration <= 86400000L)
			return getMinDate().getTime();
		
		// Chunk n starts (n-1) equal slices after the minimum date. For example, a 4-day window in
		// 4 chunks puts chunk 3 at min + 2 days.
		return getMinDate().getTime() + (duration / (long)getChunkCount() * (getCurrentChunk()-1));
	}
	
	/**
	 * Return the end time of the view chunk 
	 */
	protected long getChunkEndTime() {
		long duration = getDuration();
		logger.trace("chunk start time: "+getChunkStartTime());
		logger.trace("chart duration: "+duration);
		// If the time selected is less or equal than one day then 
		// this method should return the end value of the chart
		// to be loaded in the plotter's data series.
		if(duration <= 86400000L)
			return getChunkStartTime() + duration;
		
		long chunkEndTime = getChunkStartTime() + (duration / (long)getChunkCount());
		// If we are currently looking at the first chunk
		// the chunk does not end one millisecond before
		// the last millisecond of the chart view selected
		if(getCurrentChunk() == getChunkCount())
			return chunkEndTime;
		
		return chunkEndTime - 1;
	}
	
	/**
	 * Returns the first chunk number
	 * @return
	 */
	protected int getFirstChunk() {
		return getChunkCount();
	}
	
	/**
	 * Returns the last chunk number
	 * @return
	 */
	protected int getLastChunk() {
		return 1;
	}
	
	/**
	 * Return the earliest time value which a chart should search for
	 * @return
	 */
	long getEarliestDataTime() {
		// If the earliest time value is not prior to the default one
		// then return the current time minus the default duration.
		if(earliestTime > System.currentTimeMillis() - definition.getDefaultDuration()) {
			return System.currentTimeMillis() - definition.getDefaultDuration();
		} else return earliestTime;
	}
	
	/**
	 * Set the earliest time value which a chart should search for
	 * @param value
	 */
	protected void setEarliestDataTime(long value) {
		earliestTime = value;
	}
	
	/**
	 * Return the class of data we are searching for
	 * @return
	 */
	protected Class<? extends Identifiable> getDataClass() {
		return dataClass;
	}
	
	/**
	 * Fetch the earliest data value from the Cache and set it in the current plotter
	 * @see org.galvilio.shared.cache.RequestType#EARLIEST
	 */
	public void fetchEarliestDataTime() {
		if(getDataClass()==null)
			return;
		logger.debug("Requesting data from cache.");
		CacheRequest cr = null;
		try {
			cr = new CacheRequest(getDataClass(), patientId, RequestType.EARLIEST, -1L, -1L, this);
		}  catch (InvalidTimeSpanException itse) {
			logger.error("Unexpected InvalidTimeSpanException", itse);
		}
		client.getCache().request(cr);
		// A response delivered before the wait starts is already queued, so it is not waited for.
		synchronized (receivedChunk) {
			try {
				logger.debug("Waiting for cache response.");
				while (receivedChunk.isEmpty()) receivedChunk.wait();
			} catch (InterruptedException ex) {
				// If interrupted, execution falls through to getCacheChunk with a list that may be
				// empty.
				logger.error("Ignored InterruptedException", ex);
			}
		}
		logger.debug("Cache response recieved.");
		List<? extends Identifiable> list = getCacheChunk().getData();
		if(list.size()<1)
			return;
		// Uses the first element of the returned list as the earliest timestamp.
		setEarliestDataTime(list.get(0).getTimestamp());
	}
	
	/**
	 * Tidy up the received reading removing stamps more than 60 days outside the view port's time range
	 * @param reading List reading to tidy
	 * @return
	 */
	protected List<Identifiable> tidyReadings(List<Identifiable> reading) {
		
		if(reading == null)
			return null;
		
		for(Iterator<Identifiable> i = reading.iterator(); i.hasNext();) {
			Identifiable reading1 = i.next();
			// 5184000000 ms is 60 days. Readings more than 60 days before the view start or after
			// the view end are removed.
			if(reading1.getTimestamp() < definition.getViewPortStartDate().getTime() - 5184000000L)
				i.remove();
			if(reading1.getTimestamp() > definition.getViewPortEndDate().getTime() + 5184000000L)
				i.remove();
		}
		
		return reading;
	}
}
