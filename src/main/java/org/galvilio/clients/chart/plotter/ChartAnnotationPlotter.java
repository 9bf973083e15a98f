/*
 * Plots chart annotations (notes) as a scatter layer of note icons and opens an editor when one is
 * clicked. run() handles one chunk of the date range. It asks the client's cache for annotations
 * between the chunk's start and end, waits on receivedChunk, merges the results into readings by
 * id, then trips the latch. plot() turns readings into parallel arrays and attaches each message
 * and id as extra fields. The id goes into the image-map URL as caid, and hotSpotClicked parses it
 * and looks it up in readings. setupGui stores medicalChart and registers the listeners that later
 * rely on it.
 */
package org.galvilio.clients.chart.plotter;

import ChartDirector.Axis;
import ChartDirector.HotSpotEvent;
import ChartDirector.HotSpotListener;
import ChartDirector.Layer;
import ChartDirector.XYChart;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.galvilio.clients.NotesUpdateListener;
import org.galvilio.clients.chart.ChartUtils;
import org.galvilio.clients.chart.MedicalChart;
import org.galvilio.clients.chart.Plotter;
import org.galvilio.clients.gui.ChartAnnotationEditor;
import org.galvilio.shared.ChartAnnotation;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.RequestType;

public class ChartAnnotationPlotter extends Plotter
		implements HotSpotListener, NotesUpdateListener {

	private static final Logger logger = Logger.getLogger(ChartAnnotationPlotter.class);

	/* data */
	private List<Identifiable> readings = new ArrayList<Identifiable>();

	/**
	 * Assigned at the start of setupGui, before this plotter is registered as a notes or hotspot
	 * listener, so those callbacks never see it null.
	 */
	private MedicalChart medicalChart = null;

	public ChartAnnotationPlotter() {
		super(ChartAnnotation.class);
		setDefaultFillColor(0x009999);
		setDefaultEdgeColor(0x000000);

	}

	@Override
	public void plot(XYChart c, Axis a) {
		super.plot(c, a);
		if(readings == null) {
			logger.debug("plot: No readings.");
			return;
		}
		// Empty arrays mean that when the plotter is hidden, an empty layer with its legend and
		// image map is still added below.
		double[] x = new double[0];
		double[] y = new double[0];
		String messages[] = new String[0];
		String ids[] = new String[0];

		if(getVisible()) {
			logger.debug("Adding " + readings.size() + " Chart Annotation readings");

			int rs = readings.size();
			// When visible but empty, the method returns before any layer is added, so no legend
			// entry appears, unlike the hidden case.
			if(rs < 1) {
				logger.debug("No readings in date range!");
				return;
			}
			x = new double[rs];
			y = new double[rs];
			messages = new String[rs];
			ids = new String[rs];

			// i indexes four parallel arrays: x[i], y[i], messages[i] and ids[i] all describe the
			// same annotation.
			int i = 0;
			for(Identifiable reading : readings) {
				ChartAnnotation ca = (ChartAnnotation)reading;
				long ts = ca.getTimestamp();
				// In comparison mode times become offsets from the minimum date. For example, an
				// annotation 3600000 ms after getMinDate() is plotted at chartTime(3600000).
				if(getComparisonMode()) {
					ts -= getMinDate().getTime();
				}
				x[i] = Utils.chartTime(ts);
				y[i] = ca.getValue();
				messages[i] = ca.getMessage();
				ids[i] = String.valueOf(ca.getId());
				i += 1;
			}
		} else {
			logger.debug("NOT adding readings - Not visible.");
		}

		Layer l = c.addScatterLayer(x, y, getLegendTitle());
		l.getDataSet(0).setDataSymbol2("icons/24x24/note.png");
		// Order matters: messages become {field0}, used in the tooltip, and ids become {field1},
		// used in the click URL below.
		l.addExtraField(messages);
		l.addExtraField(ids);
		setupLegend(l);
		// The URL's caid parameter reaches hotSpotClicked as the "caid" attribute, and only data
		// points carry it. The tooltip shows the series name, the medium date and time of x, and
		// the message.
		l.setHTMLImageMap("clickable?caid={field1}", "", "title='{dataSetName}: {x|"
				+ ChartUtils.getLocaleMediumDateFormat() + " "
				+ ChartUtils.getLocaleMediumTimeFormat() + "} - {field0}'");
	}

	@Override
	public void run() {
		// Pruning with tidyReadings happens only on the first chunk, before any new data is
		// merged.
		if(getCurrentChunk() == getFirstChunk()) {
			readings = tidyReadings(readings);
		}

		logger.debug("Requesting data from cache.");
		long cst = getChunkStartTime();
		long cet = getChunkEndTime();

		// ugly but does the job
		if(cst > cet) {
			// The latch is tripped on this early exit too, so every run ends with tripCDLatch
			// whether or not a request was made.
			tripCDLatch();
			return;
		}

		// The wait loop re-checks receivedChunk after each wakeup. If interrupted, it logs the
		// error and carries on to read the chunk anyway.
		CacheRequest req = new CacheRequest(getDataClass(), patientId, RequestType.BETWEEN_INCLUSIVE, cst, cet, this);
		client.getCache().request(req);
		synchronized(receivedChunk) {
			try {
				logger.debug("Waiting for cache response.");
				while (receivedChunk.isEmpty()) receivedChunk.wait();
			} catch(InterruptedException e) {
				logger.error("Ignored InterruptedException", e);
			}
		}
		logger.debug("Cache response recieved.");

		// Each received item first removes every stored reading with the same id, then is
		// appended. A re-fetched annotation therefore replaces its old copy: readings [4, 7] plus
		// received [7] gives [4, 7 (new)].
		List<Identifiable> cr = getCacheChunk().getData();
		for(Identifiable d: cr) {
			Iterator<Identifiable> it = readings.iterator();
			while(it.hasNext()) {
				Identifiable no = it.next();
				if(d.getId() == no.getId()) {
					it.remove();
				}
			}
			readings.add(d);
		}

		logger.debug("Processed " + cr.size() + " readings");

		tripCDLatch();
	}

	@Override
	public void setupGui(JPanel tools, MedicalChart medicalChart) {
		this.medicalChart = medicalChart;

		// Registration happens before the GP check, so GP clients still refresh on notes updates.
		medicalChart.getClient().getGuiController().registerNotesUpdateListener(this);

		// A client whose class simple name is "GP" gets neither the click handler nor the add
		// button, though notes are still plotted.
		if(medicalChart.getClient().getClass().getSimpleName().equals("GP")) {
			logger.debug("Detected GP Client - not setting up Notes GUI items.");
			return;
		}

		medicalChart.getChartViewer().addHotSpotListener(this);

		URL iconURL = ChartAnnotationPlotter.class
				.getResource("/org/galvilio/clients/icons/24x24/add-note.png");
		ImageIcon icon = null;
		// If the icon resource is missing, the button is built with a null icon and keeps only its
		// tooltip.
		if(iconURL != null) {
			icon = new ImageIcon(iconURL);
		}

		JButton addEvent = new JButton(icon);
		addEvent.setMargin(medicalChart.getToolPanelButtInsets());
		addEvent.setToolTipText(ChartUtils.getString("noteAdd"));
		addEvent.setFont(new Font(addEvent.getFont().getFontName(),
				Font.BOLD, addEvent.getFont().getSize()));
		addEvent.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Opens the editor with only the patient id and no annotation, unlike
				// hotSpotClicked, which passes the clicked one.
				ChartAnnotationPlotter.this.medicalChart.showAsPopupWindow("Notes",
						new ChartAnnotationEditor(client.getGuiController(),
								ChartAnnotationPlotter.this.medicalChart.getPatientId()));
			}
		});
		tools.add(addEvent);
	}

	@Override
	public void hotSpotClicked(HotSpotEvent e) {
		// Events already consumed by another hotspot listener are ignored.
		if(e.isConsumed()) {
			return;
		}
		logger.debug("hotSpotClicked: " + e);

		Hashtable attrValues = e.getAttrValues();
		logger.debug("hotSpotClicked: attrValues: " + e.getAttrValues());
		String dataSetName = (String)attrValues.get("dataSetName");
		if(dataSetName == null) {
			// We are not clicking a data set
			return;
		}

		// This only matches if the layer's legend title, used as {dataSetName}, is exactly
		// "Notes".
		if(dataSetName.equals("Notes")) {
			String ids_ca = (String)attrValues.get("caid");

			if(ids_ca == null) {
				logger.info("Not a member of the Notes data set - assuming legend entry. Aborting.");
				return;
			}

			// The event is consumed only after it is confirmed as a note point, so other clicks
			// stay available to other listeners.
			e.consume();

			// The text came from String.valueOf(ca.getId()) in plot.
			int caid = Integer.parseInt(ids_ca);

			ChartAnnotation ca = null;
			for(Identifiable r: readings) {
				if(r.getId() == caid) {
					ca = (ChartAnnotation)r;
					break;
				}
			}

			// No match, for example after readings changed since the chart was drawn, means
			// nothing opens.
			if(ca == null) {
				return;
			}

			medicalChart.showAsPopupWindow("Notes", new ChartAnnotationEditor(
					client.getGuiController(), medicalChart.getPatientId(), ca));

			return;
		}
	}

	/**
	 * HotSpotListener requires these callbacks; only clicks are handled.
	 */
	@Override
	public void hotSpotEntered(HotSpotEvent e) {

	}

	@Override
	public void hotSpotExited(HotSpotEvent e) {

	}

	@Override
	public void hotSpotPressed(HotSpotEvent e) {

	}

	@Override
	public void hotSpotReleased(HotSpotEvent e) {

	}

	@Override
	public void notesUpdated() {
		// Relies on medicalChart set in setupGui, where this listener is registered.
		medicalChart.refresh();
	}
}
