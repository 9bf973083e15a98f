package org.galvilio.clients.chart;

import ChartDirector.Chart;
import ChartDirector.PlotArea;
import ChartDirector.SelectionEvent;
import ChartDirector.ViewPortChangedEvent;
import ChartDirector.ViewPortListener;
import ChartDirector.XYChart;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.Client;
import org.galvilio.clients.DeviceUploadListener;
import org.galvilio.clients.EventSwitchableJComboBox;
import org.galvilio.clients.GUIController;
import org.galvilio.clients.UnimplementedException;
import org.galvilio.clients.chart.definition.CarbohydrateMonthlyChart;
import org.galvilio.clients.chart.definition.DiabetesChart;
import org.galvilio.clients.chart.definition.HbA1cChart;
import org.galvilio.clients.chart.definition.InsulinDailyTotalsChart;
import org.galvilio.clients.chart.definition.MitchellChart;
import org.galvilio.clients.chart.definition.OverviewChart;
import org.galvilio.clients.gui.ChartAnnotationEditor;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.cache.InvalidTimeSpanException;

/**
 * Class that uses ChartDirector to convert the chart definition (a 'Definition' object) to
 * a set of X&Y lines. The data can be displayed as a chart or as a table.<br/><br/>
 * 
 * The MedicalChartViewer gives us the viewport updates etc.
 */
public class MedicalChart extends JPanel implements ViewPortListener, DeviceUploadListener {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(MedicalChart.class);

	// Names for The card layout
	private static final String CHART = "Chart";

	private static final String TABLE = "Table";

	private static final String DATA = "Data";

	private MedicalChartViewer viewer;
	private JLabel progressLabel = new JLabel();
	private JLabel noDataLabel;
	private Dimension size;
	private int symbolSize = 9;
	private int chartFontSize = 8;
	private JScrollBar hScrollBar;
	private boolean hasFinishedInitialization = false;
	private Client client;
	private int patientId;

	// The chart definition currently shown
	private Definition chart = null;

	private HashMap<String, Definition> definitionList = new HashMap<String, Definition>();

	private EventSwitchableJComboBox definitionCombo = null;

	private JPanel toolPanel = new JPanel();

	private MedicalTableModel tableModel;

	private MedicalTable table;

	private ArrayList<ChartDefinitionChangeListener> definitionChangeListeners = new ArrayList<ChartDefinitionChangeListener>();

	private boolean showRefresh = true;

	private JButton buttZoomIn = null;
	private JButton buttZoomOut = null;
	private JButton buttPageLeft = null;
	private JButton buttPageRight = null;
	private JButton buttPrint = null;

	private JToggleButton toggleChartTable = null;

	// Main panel that will be either table or chart
	private JPanel innerPanel = new JPanel(new CardLayout());

	private boolean redrawTimerFullRedraws = true;

	private boolean restartRedraw = false;

	private boolean scrollbarIsUpdating = false;

	private static String lastDefinition = null;
	private static double lastVPLeft = -1.0;
	private static double lastVPWidth = -1.0;
	private boolean firstLoad = true;
	private boolean killRedraw;

	/**  
	 * Constructor which everything is setup in.
	 * 
	 * @param withControls part of every chart, or not
	 * @param client that has spawned this chart
	 * @param patientId which patient it is for
	 * @param dimension object holding size
	 * @param showRefresh if the refresh button should be shown
	 */
	public MedicalChart(boolean withControls, Client client, int patientId, Dimension dimension, boolean showRefresh) {

		super(new CardLayout());

		this.client = client;
		this.patientId = patientId;
		this.showRefresh = showRefresh;

		// Set the license
		Chart.setLicenseCode("XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");

		ChartUtils.initResources();

		// Set the size
		setDimensions(dimension);

		// Set the min size to be reasonably small
		setMinimumSize(new Dimension(120, 120));

		setVisible(true);

		tableModel = new MedicalTableModel();
		noDataLabel = new JLabel(ChartUtils.getString("noData"));

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setOpaque(false);

		JPanel chartPanel = new JPanel(new BorderLayout());
		chartPanel.setOpaque(false);

		viewer = new MedicalChartViewer(this, withControls);
		viewer.addViewPortListener(this);

		chartPanel.add(viewer, BorderLayout.CENTER);

		JPanel tablePanel = new JPanel(new BorderLayout());

		table = new MedicalTable(tableModel);
		table.setColumnSelectionAllowed(false);
		table.setAutoCreateRowSorter(true);
		table.setRowSorter(tableModel.getDefaultRowSorter());

		tablePanel.add(new JScrollPane(table), BorderLayout.CENTER);

		if (withControls) {

			createGuiControls(chartPanel);
			createToolPanel();
		}

		this.setOpaque(false);
		innerPanel.setOpaque(false);

		innerPanel.add(chartPanel, CHART);
		innerPanel.add(tablePanel, TABLE);

		mainPanel.add(toolPanel, BorderLayout.NORTH);
		mainPanel.add(innerPanel, BorderLayout.CENTER);
		this.add(mainPanel, DATA);
		this.setBorder(new EmptyBorder(10, 10, 10, 10));
		this.setVisible(true);

		// Start with an empty chart
		Dimension curSize = getFrameSize();
		// A blank chart is set so that the viewer has a chart before any definition is drawn.
		XYChart curChart = new XYChart((int) curSize.getWidth(), (int) curSize.getHeight(), 0xff000000);
		viewer.setChart(curChart);

		hasFinishedInitialization = true;

		// lastDefinition and the last view port fields are static, so a new chart reopens on the
		// definition and range saved by the previous windowClosing.
		if (lastDefinition != null) {

			// Restore the last definition and keep the plot position
			restoreChartPosition();

		} else {

			// Otherwise just set the chart like normal
			setDefinition(ChartUtils.getString("overallChart"));
		}

		this.firstLoad = false;
	}


	/**
	 * Create the GUI controls required for just the chart. Generally things like the scroll bar at the base of the chart
	 *  
	 * @param chartPanel panel the scroll bar is added to
	 */
	private void createGuiControls(JPanel chartPanel) {

		hScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 10, 0, 1000);
		hScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent evt) {
				hScrollBar_ValueChanged(evt);
			}
		});

		// Setup the scroll bar options
		Dimension dim = new Dimension(5, 25);
		hScrollBar.setMinimumSize(dim);
		hScrollBar.setPreferredSize(dim);
		hScrollBar.setSize(dim);

		logger.debug("hScroll minSize: " + hScrollBar.getMinimumSize().toString());

		chartPanel.add(hScrollBar, BorderLayout.SOUTH);

		definitionCombo = new EventSwitchableJComboBox(definitionList.keySet().toArray());
		definitionCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Get the definition based on the key (the name)
				logger.debug("definitionCombo: " + event);
				JComboBox cb = (JComboBox) event.getSource();
				if (cb == null) {
					return;
				}
				setDefinition((String) cb.getSelectedItem());
			}
		});

		definitionCombo.setEventsEnabled(true);

		// The definitions need definitionCombo to exist already, because addDefinition adds to it.
		addDefaultChartDefinitions();
	}


	public Insets getToolPanelButtInsets() {

		return new Insets(2, 4, 2, 4);
	}

	private void createToolPanel() {

		String iconPath = "/toolbarButtonGraphics/general/";

		toolPanel.removeAll();
		toolPanel.setOpaque(false);

		Insets buttInsets = getToolPanelButtInsets();

		if (showRefresh) {
			JButton buttRefresh = new JButton(Utils.getResourceIcon(iconPath + "Undo24.gif"));
			buttRefresh.setToolTipText(ChartUtils.getString("refresh"));
			buttRefresh.setMargin(buttInsets);
			buttRefresh.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					MedicalChart.this.refresh();
				}
			});
			toolPanel.add(buttRefresh);
		}

		toggleChartTable = new JToggleButton();
		toggleChartTable.setMargin(buttInsets);
		toggleChartTable.setToolTipText(ChartUtils.getString("toggleChartTable"));
		toggleChartTable.setActionCommand(TABLE);
		toggleChartTable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				AbstractButton butt = (AbstractButton) evt.getSource();
				// The action command names the view the next press will show, and each press swaps
				// it.
				if (evt.getActionCommand().equals(TABLE)) {
					logger.debug("Toggle to table.");
					butt.setActionCommand(CHART);
					showTable();
				} else {
					logger.debug("Toggle to chart.");
					butt.setActionCommand(TABLE);
					showChart();
				}
			}
		});

		URL normalIconURL = MedicalChart.class.getResource("/org/galvilio/clients/icons/24x24/table.png");
		ImageIcon normalIcon = null;
		if (normalIconURL != null) {
			normalIcon = new ImageIcon(normalIconURL);
		}
		URL toggledIconURL = MedicalChart.class.getResource("/org/galvilio/clients/icons/24x24/chart.png");
		ImageIcon toggledIcon = null;
		if (toggledIconURL != null) {
			toggledIcon = new ImageIcon(toggledIconURL);
		}

		toggleChartTable.setIcon(normalIcon);
		toggleChartTable.setSelectedIcon(toggledIcon);

		toolPanel.add(toggleChartTable);

		URL normalIconURLp = MedicalChart.class.getResource("/toolbarButtonGraphics/general/Print24.gif");

		ImageIcon normalIconp = null;
		if (normalIconURLp != null) {
			normalIconp = new ImageIcon(normalIconURLp);
		}
		buttPrint = new JButton(normalIconp);
		buttPrint.setMargin(buttInsets);
		buttPrint.setToolTipText(ChartUtils.getString("print"));
		buttPrint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				print();
			}
		});
		toolPanel.add(buttPrint);

		URL normalIconURLi = MedicalChart.class.getResource("/org/galvilio/clients/icons/24x24/zoom-in.png");
		ImageIcon normalIconi = null;
		if (normalIconURLi != null) {
			normalIconi = new ImageIcon(normalIconURLi);
		}

		buttZoomIn = new JButton(normalIconi);
		buttZoomIn.setMargin(buttInsets);
		buttZoomIn.setToolTipText(ChartUtils.getString("zoomIn"));
		buttZoomIn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				viewer.zoomIn();
				buttZoomOut.setEnabled(true);
				if (viewer.isZoomMax(true)) {
					buttZoomIn.setEnabled(false);
				}
			}
		});

		URL normalIconURLo = MedicalChart.class.getResource("/org/galvilio/clients/icons/24x24/zoom-out.png");
		ImageIcon normalIcono = null;
		if (normalIconURLo != null) {
			normalIcono = new ImageIcon(normalIconURLo);
		}

		buttZoomOut = new JButton(normalIcono);
		buttZoomOut.setMargin(buttInsets);
		buttZoomOut.setToolTipText(ChartUtils.getString("zoomOut"));
		buttZoomOut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				viewer.zoomOut();
				buttZoomIn.setEnabled(true);
				if (viewer.isZoomMax(false)) {
					buttZoomOut.setEnabled(false);
				}
			}
		});

		toolPanel.add(buttZoomIn);
		toolPanel.add(buttZoomOut);

		ImageIcon buttPageLeftIcon = Utils.getResourceIcon(iconPath.replace("general", "navigation") + "Back24.gif");

		buttPageLeft = new JButton(buttPageLeftIcon);
		buttPageLeft.setMargin(buttInsets);
		buttPageLeft.setToolTipText(ChartUtils.getString("pageLeft"));
		buttPageLeft.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pageLeft();
			}
		});

		toolPanel.add(buttPageLeft);

		ImageIcon buttPageRightIcon = Utils.getResourceIcon(iconPath.replace("general", "navigation") + "Forward24.gif");

		buttPageRight = new JButton(buttPageRightIcon);
		buttPageRight.setMargin(buttInsets);
		buttPageRight.setToolTipText(ChartUtils.getString("pageRight"));
		buttPageRight.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pageRight();
			}
		});

		toolPanel.add(buttPageRight);
		toolPanel.add(definitionCombo);

		updateZoomButtons();

		if (chart != null) {
			chart.setupGui(toolPanel);
		}

		toolPanel.validate();
	}


	/**
	 * Sets the enabled property of the zoom buttons based on the current page location (if sensible) 
	 */
	private void updateZoomButtons() {

		// The definition's own zoom setting is applied first. The max-zoom checks below can then
		// override either button.
		if (chart != null) {
			buttZoomIn.setEnabled(chart.getZoomEnabled());
			buttZoomOut.setEnabled(chart.getZoomEnabled());
		}

		if (viewer.isZoomMax(false)) {

			buttZoomOut.setEnabled(false);
			return;

		} else if (viewer.isZoomMax(true)) {

			buttZoomIn.setEnabled(false);
			return;

		} else {

			buttPageLeft.setEnabled(false);
			buttPageRight.setEnabled(false);

			if (chart != null) {
				// The page buttons are enabled only when there is data beyond the visible window,
				// on the left or on the right.
				if (chart.getRealViewPortLeft() > 0) {
					buttPageLeft.setEnabled(true);
				}
				if ((chart.getRealViewPortLeft() + chart.getRealViewPortWidth()) < 1) {
					buttPageRight.setEnabled(true);
				}
			}
		}
	}


	/**
	 * Add all of the chart definitions into the combo box 
	 */
	private void addDefaultChartDefinitions() {

		logger.debug("Adding default chart definitions");

		addDefinition(ChartUtils.getString("overallChart"), new DiabetesChart(this, symbolSize));

		addDefinition(ChartUtils.getString("insulinTotalsChart"), new InsulinDailyTotalsChart(this, symbolSize));

		addDefinition(ChartUtils.getString("hba1cChart"), new HbA1cChart(this, symbolSize));

		addDefinition(ChartUtils.getString("bgl3DayChart"), new OverviewChart(this, symbolSize));

		addDefinition(ChartUtils.getString("bgl28DayChart"), new MitchellChart(this, symbolSize));

		addDefinition(ChartUtils.getString("carbohydrate28DayChart"), new CarbohydrateMonthlyChart(this, symbolSize));
	}


	/**
	 * Set patient to a new value and reload the chart.
	 * @param patId to show data for
	 */
	public void setPatient(int patId) {

		logger.debug("Changing patient id to: " + patId);
		patientId = patId;
		reload();
	}


	private void showChart() {
		
		logger.debug("showChart()");
		((CardLayout) this.getLayout()).show(this, DATA);
		((CardLayout) innerPanel.getLayout()).show(innerPanel, CHART);
		updateZoomButtons();
		buttPageLeft.setEnabled(true);
		buttPageRight.setEnabled(true);
	}


	private void showTable() {
		
		logger.debug("showTable()");
		((CardLayout) this.getLayout()).show(this, DATA);
		((CardLayout) innerPanel.getLayout()).show(innerPanel, TABLE);
		buttZoomIn.setEnabled(false);
		buttZoomOut.setEnabled(false);
		buttPageLeft.setEnabled(false);
		buttPageRight.setEnabled(false);
	}


	public void reload() {

		// Recreate all the GUI components
		chart.create();

		createToolPanel();

		// This runs on its own thread, and the view port update in refresh then starts the draw
		// thread.
		new Thread() {
			public void run() {
				logger.debug("Running reload thread.");
				// Limit the zoom range to the definition's durations
				viewer.setZoomInWidthLimit((double) chart.getMinDuration() / (double) chart.getDuration());
				viewer.setZoomOutWidthLimit(1);

				// Re-set the view port width & move it to default
				logger.debug("Setting view port width to: " + (double) chart.getDefaultDuration() / (double) chart.getDuration());
				viewer.setViewPortWidth((double) chart.getDefaultDuration() / (double) chart.getDuration());
				// Places the default-width window at the right-hand end of the range.
				viewer.setViewPortLeft(1 - viewer.getViewPortWidth());

				// Update the scrollbar and reload chart if necessary
				updateScrollBar();
				refresh();

			}
		}.start();
	}

	public void refresh() {

		logger.debug("Chart reload via refresh.");
		viewer.updateViewPort(true, true);
	}


	public void refreshNoFetch() {

		drawChartNoFetch();
	}


	public void setDimensions(Dimension dimension) {

		size = dimension;
	}


	/**
	 * Set font for the chart, labels etc.
	 * @param font4Chart font to use
	 */
	public void setFont(Font font4Chart) {

		super.setFont(font4Chart);

		if (noDataLabel != null) {
			noDataLabel.setFont(font4Chart);
		}
		if (progressLabel != null) {
			progressLabel.setFont(font4Chart);
		}

		// The symbol size is read only when the definitions are created. A font set later does not
		// change definitions that already exist.
		symbolSize = font4Chart.getSize();

		chartFontSize = font4Chart.getSize();
	}


	int getChartFontSize() {

		return chartFontSize;
	}

	Thread drawThread = new Thread();
	volatile boolean drawing = false;
				

	/**
	 * Compose the chart and place into the viewing area
	 */
	private synchronized void drawChart(boolean skipSleeps) {
		
		// Only one draw thread runs at a time. A request made while drawing only flags
		// restartRedraw, and the running thread then starts again from chunk 0 with the current
		// view port. The drawing flag is set before the new thread starts, so a call made close
		// behind another only flags restartRedraw.
		if (drawing) {
			restartRedraw = true;
			
		} else {
			Runnable drawTask = new Runnable() {
				
				public void run() {
		
					// The check is made on the draw thread because the constructor can trigger a
					// draw before the viewer and controls are all in place.
					if (!hasFinishedInitialization) {
						logger.debug("drawChart: Chart init. not finished. Aborting.");
						drawing = false;
						return;
					}
		
					logger.debug("drawChart: Setting cancelRedraw to false.");
					
					showChart();
		
					updateScrollBar();
		
					// These controls stay disabled until every chunk has been drawn, so the user
					// cannot switch definition, print or page part way through a draw.
					toggleChartTable.setEnabled(false);
					buttPrint.setEnabled(false);
					definitionCombo.setEnabled(false);
					buttPageLeft.setEnabled(false);
					buttPageRight.setEnabled(false);
					
					// Cycle through all of the chunks that we have
					chart.resetCurrentChunk();

					for (int chunkNum = 0; chunkNum < chart.getChunkCount(); chunkNum++) {
						
						logger.debug("--- Processing chunk number " + chunkNum);

						// restartRedraw is checked both before and after the pause. A cancel that
						// arrives while sleeping then takes effect before the next chunk is
						// fetched.
						if (restartRedraw) {
							cancelCurrentChartDraw();
							if (killRedraw) {
								killRedraw = false;
								break;
							}
							chunkNum = -1;
						}

						// The 500 ms pause between chunks gives scroll and zoom events a chance to
						// set restartRedraw before the next fetch starts.
						if (!skipSleeps) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								logger.error("Unhandled InterruptedException", e);
							}
							
						}

						if (restartRedraw) {
							cancelCurrentChartDraw();
							if (killRedraw) {
								killRedraw = false;
								break;
							}
							chunkNum = -1;
						}

						chart.incrementCurrentChunk();
						XYChart curChart = null;
						try {
							curChart = makeChart(getFrameSize(), true);
						} catch (RedrawCancelledException e) {
							cancelCurrentChartDraw();
							if (killRedraw) {
								killRedraw = false;
								break;
							}
							chunkNum = -1;
						}
						viewer.setChart(curChart);

					}
		
					drawing = false;
		
					// A fresh model is built once all chunks have been drawn. The sorter must be
					// set again after setModel, because the old sorter still points at the
					// replaced model.
					tableModel = new MedicalTableModel();
					table.setModel(tableModel);
					chart.setupTableModel(tableModel);
					// Regenerate the sorter after the model has been regenerated
					table.setRowSorter(tableModel.getDefaultRowSorter());
		
					viewer.updateImageMap();
		
					toggleChartTable.setEnabled(true);
					buttPrint.setEnabled(true);
					definitionCombo.setEnabled(true);
					buttPageLeft.setEnabled(true);
					buttPageRight.setEnabled(true);
					hScrollBar.setEnabled(true);
					
					updateScrollBar();
				}
			};
		
			drawThread = new Thread(drawTask, "Chart Drawer");
			drawing = true;
			drawThread.start();
		}
	}
	
	
	private void cancelCurrentChartDraw() {
		// Resets the chunk position so that the restarted loop fetches from the first chunk again.
		logger.debug("drawChart: Cancelled!");
		restartRedraw = false;
		redrawTimerFullRedraws = false;
		chart.resetCurrentChunk();
	}
		

	private class RedrawCancelledException extends Exception {
		public static final long serialVersionUID = 1L;
	}


	private void saveChartPosition() {

		logger.debug("Saving last view point details: left: " + chart.getRealViewPortLeft() + " :: width: " + chart.getRealViewPortWidth());
		lastDefinition = (String) definitionCombo.getSelectedItem();
		lastVPLeft = chart.getRealViewPortLeft();
		lastVPWidth = chart.getRealViewPortWidth();
	}


	private void restoreChartPosition() {

		logger.debug("Loading last chart data: " + lastDefinition + " :: left: " + lastVPLeft + " :: width: " + lastVPWidth);
		setDefinition(lastDefinition);
		chart.create();
		// The width is restored before the left edge, so the left position is applied against the
		// saved width.
		chart.setRealViewPortWidth(lastVPWidth);
		chart.setRealViewPortLeft(lastVPLeft);
		logger.debug("Completed loading last chart data");
	}


	/**
	 * Compose the chart again, from the data previously fetched. Basically a redraw
	 */
	private void drawChartNoFetch() {

		if (!hasFinishedInitialization) {
			logger.debug("drawChart: Chart init. not finished. Aborting.");
			return;
		}
		updateScrollBar();
		try {
			XYChart curChart = makeChart(getFrameSize(), false);
			viewer.setChart(curChart);
		} catch (RedrawCancelledException e) {
			logger.error("Unexpected RedrawCancelledException", e);
		}
	}


	/**
	 * Need to re-sample current size of our widget
	 * @return current size of us, less toolpanel and abit, in integers
	 */
	private Dimension getFrameSize() {

		Dimension dim = size;
		// Until the panel has been laid out, its size is 0×0 and the size given to the constructor
		// is used instead. The height then loses the tool panel, the 25 px scroll bar and 15 px
		// more. For example, a height of 600 with a 34 px tool panel leaves 600 - 34 - 25 - 15 =
		// 526.
		if ((getSize().getWidth() != 0) && (getSize().getHeight() != 0)) {
			dim = getSize();
		}

		// hScrollBar is only created when there are controls, so this is only reached in that
		// layout.
		return new Dimension((int) dim.getWidth(), (int) (dim.getHeight() - toolPanel.getSize().getHeight() - hScrollBar.getSize().getHeight() - 15));
	}


	/**
	 * Use this method if not interested in instantly cancelling the redraw of the chart
	 *  
	 * @param dimension size to create the chart with
	 * @return XYChart object
	 */
	public XYChart makeChart(Dimension dimension) {
		try {
			return makeChart(dimension, false);
		} catch (RedrawCancelledException e) {
			// Should never happen as the redraw cannot be cancelled here
			logger.error("Unexpected RedrawCancelledException", e);
			
		}
		return null;

	}


	/**
	 * Actually compose the chart (as oppose to plotting it on to the viewer)
	 * 
	 * @param dimension size to compose it with
	 * @param checkCancelRedraw can the redraw be cancelled
	 * @return XYChart object
	 */
	private XYChart makeChart(Dimension dimension, boolean checkCancelRedraw) throws RedrawCancelledException {

		logger.debug("Setting up chart size and attributes.");
		// Each Y axis gets a band 50 px plus the font size wide. For example, with font size 8, w
		// = 58, so two left axes give leftX = 116 and topY = 78. With an 800 px width and one
		// right axis, the plot width is 800 - 24 - 116 - 58 = 602.
		int w = 50 + chartFontSize;
		int leftX = (w * chart.getYAxisCountLeft());

		int topY = 70 + chartFontSize;
		int chartPlotWidth = (int) (dimension.width - chartFontSize * 3 - leftX - (w * chart.getYAxisCountRight()));
		// The height keeps 15 px, the top margin and four font heights free for the X axis labels.
		// For example, with font size 8 and a 500 px height, this gives 500 - 15 - 78 - 32 = 375.
		int chartPlotHeight = (int) (dimension.height - 15 - topY - (chartFontSize * 4));

		XYChart c = new XYChart((int) dimension.width, (int) dimension.height, 0xff000000);
		int gridColour = c.dashLineColor(0xaaaaaa, 0x0202);
		PlotArea areaPlot = c.setPlotArea(leftX, topY, chartPlotWidth, chartPlotHeight);
		areaPlot.setGridColor(gridColour, gridColour);
		areaPlot.setBackground(Chart.White);

		c.setClipping();

		// Fetch the required data
		if (checkCancelRedraw) {
			if (restartRedraw) {
				throw new RedrawCancelledException();
			}
		}
		if (checkCancelRedraw) {
			logger.trace("Fetcing data");
			try {
				chart.fetchData();
			} catch (InvalidTimeSpanException e) {
				// restartRedraw being set is taken to mean that the time span changed during the
				// fetch, so the exception is not logged in that case.
				if (!restartRedraw) {
					logger.error("Unexpected InvalidTimeSpanException", e);
				}
			}
		}

		if (checkCancelRedraw) {
			if (restartRedraw) {
				throw new RedrawCancelledException();
			}
		}

		logger.debug("Setting up legend");
		chart.setupLegend(c);

		logger.debug("Plotting chart");
		chart.plot(c);

		logger.debug("Setting up axis");
		chart.setupAxisX(c);

		c.xAxis().setLabelStyle("", chartFontSize);

		chart.setupAxisY(c);

		logger.debug("Chart creation completed.");

		return c;
	}


	/**
	 * Called each time the user selects something on the chart (eg click, 
	 * shift click). Not used.
	 * @param selectionEvent the selection event
	 */
	public void selectionChanged(SelectionEvent selectionEvent) {

	}


	/**
	 * Called each time the view port has changed. Generally only called during
	 * external control from the MedicalChartViewer. 
	 *
	 * @param viewPortChangedEvent the event causing this method to be called
	 */
	public void viewPortChanged(ViewPortChangedEvent viewPortChangedEvent) {

		logger.debug("View port changed: " + viewPortChangedEvent.toString());

		// Only redraw the chart if the table isn't being viewed
		if (toggleChartTable != null) {
			// The TABLE command means the toggle would switch to the table, so the chart is the
			// card now showing. While the table is shown, view port changes do not redraw.
			if (!toggleChartTable.getActionCommand().equals(TABLE)) {
				return;
			}
		}

		drawChart(false);

		if (viewPortChangedEvent.needUpdateImageMap()) {
			viewer.updateImageMap();
		}
		updateZoomButtons();
	}


	/**
	 *  Update scroll bar to show the proportion of data viewed
	 */
	private void updateScrollBar() {

		// While the scroll bar is updating, there is a risk that changes to the scroll bar will trigger
		// a view port change, thus causing it to be updated. Thus we block this by declaring a flag
		scrollbarIsUpdating = true;

		double vpLeft = chart.getRealViewPortLeft();
		double vpWidth = chart.getRealViewPortWidth();

		// Disable the scroll bar if required
		hScrollBar.setEnabled(vpWidth < 1);

		// View port fractions map onto the scroll bar's 0–1000 range. For example, a width of 0.25
		// gives a visible amount of 250, a block increment of 250 and a unit increment of 25. A
		// left of 0.5 gives a value of 500.
		hScrollBar.setVisibleAmount((int) Math.floor(vpWidth * hScrollBar.getMaximum()));
		hScrollBar.setBlockIncrement(hScrollBar.getVisibleAmount());

		int curInc = (int) Math.ceil(hScrollBar.getVisibleAmount() * 0.1);
		// A very narrow view port would otherwise round the unit increment down to 0, and the
		// arrows would stop moving.
		if (curInc < 1) {
			curInc = 1;
		}
		hScrollBar.setUnitIncrement(curInc);

		hScrollBar.setValue((int) Math.floor(vpLeft * hScrollBar.getMaximum()));

		if (logger.isTraceEnabled()) {
			logger.trace("scrollbar: Enabled: " + hScrollBar.isEnabled());
			logger.trace("scrollbar: Visible amount: " + hScrollBar.getVisibleAmount());
			logger.trace("scrollbar: block increment: " + hScrollBar.getBlockIncrement());
			logger.trace("scrollbar: unit increment: " + hScrollBar.getUnitIncrement());
			logger.trace("scrollbar: max: " + hScrollBar.getMaximum() + " :: min: " + hScrollBar.getMinimum());
			logger.trace("scrollbar: value: " + hScrollBar.getValue());
			logger.trace("scrollbar: value: (calc) " + Math.round(vpLeft * hScrollBar.getMaximum()));
		}

		// Releasing the block on this allows positive view port updates from the scroll bar again
		scrollbarIsUpdating = false;

		updateZoomButtons();
	}


	/**
	 * Moves the chart with the scroll bar and requests a full redraw once the scroll bar stops adjusting
	 */
	private void hScrollBar_ValueChanged(AdjustmentEvent event) {

		logger.debug("hScrollBar_ValueChanged: " + event);
		// Events raised by updateScrollBar itself, or raised during construction, must not move
		// the view port.
		if (scrollbarIsUpdating || !hasFinishedInitialization) {
			return;
		}
		logger.debug("Scroll bar is cancelling chart redraw");
		// Turns the scroll bar value back into a 0–1 view port fraction. For example, 300 / 1000
		// gives 0.3.
		double vpLeft = (double) event.getValue() / (double) hScrollBar.getMaximum();
		logger.trace("hScrollBar_ValueChanged: New vpLeft: " + vpLeft);

		double vpWidth = chart.getRealViewPortWidth();
		logger.trace("hScrollBar_ValueChanged: vpWidth: " + vpWidth);

		// Set the new real values in the Definition object
		chart.setRealViewPortLeft(vpLeft);

		// Redraw from the already fetched data while the scroll bar moves
		drawChartNoFetch();

		if (logger.isTraceEnabled()) {
			logger.trace("scrollbar: Enabled: " + hScrollBar.isEnabled());
			logger.trace("scrollbar: Visible amount: " + hScrollBar.getVisibleAmount());
			logger.trace("scrollbar: block increment: " + hScrollBar.getBlockIncrement());
			logger.trace("scrollbar: unit increment: " + hScrollBar.getUnitIncrement());
			logger.trace("scrollbar: max: " + hScrollBar.getMaximum() + " :: min: " + hScrollBar.getMinimum());
			logger.trace("scrollbar: value: " + hScrollBar.getValue());
			logger.trace("vpLeft real: " + chart.getRealViewPortLeft());
			logger.trace("vpWidth real: " + chart.getRealViewPortWidth());
		}
		
		// If this is the final notification of the scroll bar event, then we perform the step below
		// to reload the chart
		if (!event.getValueIsAdjusting()) {
			
			redrawTimerFullRedraws = false;
			logger.trace("hScrollBar_ValueChanged: Calling redrawShortly");
			redrawShortly();
		} else {
			logger.debug("hScrollBar_ValueChanged: Value is adjusting. Not calling redrawShortly.");

		}

	}


	/**
	 * Requests a view port update, which redraws the chart
	 */
	synchronized void redrawShortly() {
		// Synchronized so that the scroll bar and page buttons cannot interleave their view port
		// updates with the flag write.
		viewer.updateViewPort(true, true);
		redrawTimerFullRedraws = true;
	}


	/**
	 * Alter the chart displayed to the one represented by key name
	 * 
	 * @param definitionName definition to load
	 */
	public void setDefinition(String definitionName) {

		logger.debug("Setting chart definition to: " + definitionName);

		// Do this to make sure the call to setSelected below doesn't recurse
		definitionCombo.setEventsEnabled(false);

		// An unknown name gives a null chart. Later calls such as reload and updateScrollBar
		// dereference it.
		chart = definitionList.get(definitionName);

		definitionCombo.setSelectedItem(definitionName);
		lastDefinition = definitionName;

		definitionCombo.setEventsEnabled(true);

		// Redraw the chart to clear out the old one
		Dimension curSize = getFrameSize();
		XYChart curChart = new XYChart((int) curSize.getWidth(), (int) curSize.getHeight(), 0xff000000);
		viewer.setChart(curChart);

		// During construction, hasFinishedInitialization is still false here. The constructor sets
		// it first, so its own setDefinition call does reload.
		if (hasFinishedInitialization) {
			reload();
		} else {
			logger.error("Not calling updateData() - hasFinishedInitialization is false.");
		}
		notifyDefinitionChangeListeners();
	}


	/**
	 * Add a definition to the list of available choices for the combo
	 */
	public void addDefinition(String name, Definition definition) {
		definitionList.put(name, definition);
		// Adding the first item to a JComboBox selects it. Events are off so that this selection
		// does not call setDefinition while the definitions are still being registered.
		definitionCombo.setEventsEnabled(false);
		definitionCombo.addItem(name);
		definitionCombo.setEventsEnabled(true);
	}


	public void sendData(Persistable data) {
		client.getSession().sendData(data);
	}


	public Client getClient() {
		return this.client;
	}


	public int getPatientId() {
		return this.patientId;
	}


	public MedicalChartViewer getChartViewer() {
		return viewer;
	}


	/**
	 * Add <code>listener</code> into our list, then call its changed method
	 * with our current charting definition.
	 * @param listener to add
	 */
	public void addDefinitionChangeListener(ChartDefinitionChangeListener listener) {
		definitionChangeListeners.add(listener);
		if (chart != null) {
			listener.chartDefinitionChanged(chart);
		}
	}


	public void removeDefinitionChangeListener(ChartDefinitionChangeListener listener) {
		definitionChangeListeners.remove(listener);
	}


	private void notifyDefinitionChangeListeners() {
		for (ChartDefinitionChangeListener listener : definitionChangeListeners) {
			listener.chartDefinitionChanged(chart);
		}
	}


	public void showAsPopupWindow(final String title, final ChartAnnotationEditor panel) {

		GUIController gui = client.getGuiController();

		if (gui.useWindows()) {
			try {
				panel.setOpaque(true);
				gui.showAsPopupWindow(title, panel);
			} catch (UnimplementedException e) {
				logger.error("Gui Controller claims to support frames, but does not implement showAsPopupWindow!");
			}
		} else {

			// Remove the panel again when it is closed
			panel.addCloseListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					logger.debug("Got close event");
					MedicalChart.this.remove(panel);
				}
			});

			// Without separate windows, the editor becomes a card in this panel under its title,
			// and the close listener removes it again.
			add(title, panel);
			((CardLayout) this.getLayout()).show(this, title);
		}

	}


	public void closeWindow(String title, JPanel panel) {

		GUIController gui = client.getGuiController();
		if (gui.useWindows()) {
			try {
				gui.removePopupWindow(title);
			} catch (UnimplementedException e) {
				logger.error("Gui Controller claims to support frames, but does not implement removePopupWindow!");
			}
		} else {

			showChart();
			this.remove(panel);
		}
	}


	private void print() {

		// Determine what to print (chart or table)
		if (toggleChartTable.getActionCommand().equals(TABLE)) {
			ChartPrinter.print(this);
		} else {
			TablePrinter.print(table);
		}
	}

	private void pageLeft() {

		// Moves by one full window width. For example, a left of 0.5 with a width of 0.25 becomes
		// 0.25. refreshNoFetch redraws at once from the data already held, and redrawShortly then
		// fetches.
		chart.setRealViewPortLeft(chart.getRealViewPortLeft() - chart.getRealViewPortWidth());
		this.refreshNoFetch();
		logger.debug("Chart reload by pageLeft");
		this.refreshNoFetch();
		this.redrawShortly();
	}


	private void pageRight() {

		chart.setRealViewPortLeft(chart.getRealViewPortLeft() + chart.getRealViewPortWidth());
		logger.debug("Chart reload by pageRight");
		this.refreshNoFetch();
		this.redrawShortly();

	}


	public void deviceUploadCompleted() {
		this.refresh();
	}

	public void windowClosing() {
		saveChartPosition();
		// Setting both flags makes the running draw loop break out instead of starting again.
		killRedraw = true;
		restartRedraw = true;
	}


	Definition getDefinition() {
		return chart;
	}


	void cancelRedraw() {
		logger.debug("cancelRedraw(): Cancelling chart redraw");
		restartRedraw = true;
	}

}
