package org.galvilio.clients.chart;

import static org.galvilio.clients.SwingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;

import org.galvilio.clients.Client;
import org.galvilio.clients.GUIController;
import org.galvilio.shared.Utils;
import org.junit.Test;

/**
 * A chart definition's view port, a fraction of its duration, maps to the time it shows: the
 * default duration at the right edge, zooming in keeps the right edge, paging left past the loaded
 * days lengthens the duration, and zooming out keeps the view inside the data.
 */
public class MedicalChartTest {

	@Test
	public void pagingAndZoomingMoveTheShownTime() throws Exception {
		// The chart only needs a client, so the controller's callbacks do nothing here.
		GUIController gui = new GUIController() {
			public void retryConnection() {}
			public void changePassword() {}
			public void logoff() {}
		};
		Client client = new Client(gui) {};
		client.setSession(new TestSession(client));
		MedicalChart chart = new MedicalChart(true, client, 1, new Dimension(800, 600), true);
		// drawn: a draw thread made but not yet started is not alive either
		assertTrue(waitFor(() -> chart.drawThread.getName().equals("Chart Drawer") && chart.drawThread.getState() == Thread.State.TERMINATED));
		Definition overview = chart.getDefinition();
		// max is read once, so every later check measures against the same right edge, within 1 s.
		long day = 24 * 60 * 60 * 1000L, max = overview.getMaxTime();
		// Without readings the data starts at midnight one default duration (7 days) ago.
		long earliest = Utils.timeAtMidnight(System.currentTimeMillis() - 7 * day);

		assertEquals(max - 7 * day, overview.getViewPortStartDate().getTime(), 1000);
		assertEquals(max, overview.getViewPortEndDate().getTime(), 1000);
		assertEquals(7.0 * day / (max - earliest), overview.getRealViewPortWidth(), 1e-6);

		// Zooming in shortens the view from 7 to 3 days and keeps its right edge at max.
		chart.getChartViewer().zoomIn();
		assertEquals(max - 3 * day, overview.getViewPortStartDate().getTime(), 1000);
		assertEquals(max, overview.getViewPortEndDate().getTime(), 1000);

		// One page left moves the start by one view width, from max - 3 days to max - 6 days.
		overview.setRealViewPortLeft(overview.getRealViewPortLeft() - overview.getRealViewPortWidth());
		assertEquals(max - 6 * day, overview.getViewPortStartDate().getTime(), 1000);
		// A second page would start at max - 9 days, before the data; the view starts at earliest
		// instead and keeps its 3-day width.
		overview.setRealViewPortLeft(overview.getRealViewPortLeft() - overview.getRealViewPortWidth());
		assertEquals(earliest, overview.getViewPortStartDate().getTime(), 1000);
		assertEquals(earliest + 3 * day, overview.getViewPortEndDate().getTime(), 1000);

		// Zooming back out to 7 days keeps the start at earliest and does not move it before the
		// data.
		chart.getChartViewer().zoomOut();
		assertEquals(earliest, overview.getViewPortStartDate().getTime(), 1000);
		assertEquals(earliest + 7 * day, overview.getViewPortEndDate().getTime(), 1000);
	}
}
