package org.galvilio.clients.chart;

import static org.galvilio.clients.SwingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.galvilio.clients.Client;
import org.galvilio.clients.GUIController;
import org.galvilio.clients.SwingTestSupport;
import org.galvilio.readings.BloodGlucoseProfileReading;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.readings.EntryMethod;
import org.galvilio.readings.InsulinBasalReading;
import org.galvilio.readings.InsulinBolusDailyTotalReading;
import org.galvilio.readings.InsulinBolusReading;
import org.galvilio.shared.BloodGlucoseProfile;
import org.galvilio.shared.InsulinType;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;
import org.galvilio.shared.cache.RequestType;
import org.junit.Before;
import org.junit.Test;

/**
 * The chart's rules on a chart whose server is a list: the table lists only the readings of the
 * window shown, a one-day Overview still fetches the target profile in force before it, and a
 * legend click toggles a series of the chart shown, not of one shown earlier.
 */
public class ChartRulesTest {

	private static final long DAY = 24 * 60 * 60 * 1000L;
	private TestSession server;
	private MedicalChart chart;

	@Before
	public void setUp() throws Exception {
		Client client = new Client(new GUIController() {
			public void retryConnection() {}
			public void changePassword() {}
			public void logoff() {}
		}) {};
		server = new TestSession(client);
		client.setSession(server);
		Patient p = new Patient("Patient", "One");
		long now = System.currentTimeMillis();
		// One minute after local midnight, so the reading falls in today's window whatever time
		// the test runs.
		server.data.add(new BloodGlucoseReading(p, Utils.timeAtMidnight(now) + 60000, 6, EntryMethod.MANUAL, -1));
		// The profile starts 20 days back, so it is in force before a one-day window and only a
		// first-before request can find it.
		server.data.add(new BloodGlucoseProfile(p, now - 20 * DAY, null, new BloodGlucoseProfileReading(p, 0, 4, EntryMethod.MANUAL),
			new BloodGlucoseProfileReading(p, 0, 8, EntryMethod.MANUAL)));
		// Readings 2, 10 and 40 days back, so some lie in the first window and some are loaded
		// only after zooming out.
		for (int days : new int[] {2, 10, 40}) {
			server.data.add(new InsulinBolusReading(p, now - days * DAY, 3, EntryMethod.MANUAL, 1, -1, InsulinType.FAST_ACTING) {
				// Each reading gets a distinct id, the number of days it lies back.
				public int getId() {
					return days;
				}
			});
			server.data.add(new InsulinBolusDailyTotalReading(p, now - days * DAY, 20, EntryMethod.MANUAL) {
				public int getId() {
					return days;
				}
			});
		}
		chart = new MedicalChart(true, client, 1, new Dimension(800, 600), true);
		// The constructor's first draw must end before the definition is changed.
		assertTrue(waitFor(() -> chart.drawThread.getName().equals("Chart Drawer") && chart.drawThread.getState() == Thread.State.TERMINATED));
		drawAfter(() -> chart.setDefinition(ChartUtils.getString("overallChart")));
	}

	/** Does what the user does on the event thread and waits for the redraw it starts to end. */
	private void drawAfter(Runnable action) throws Exception {
		Thread before = chart.drawThread;
		SwingUtilities.invokeAndWait(action);
		// a new draw thread exists before it starts, so only its end tells the draw is over
		assertTrue(waitFor(() -> chart.drawThread != before && chart.drawThread.getState() == Thread.State.TERMINATED));
	}

	@Test
	public void theTableListsOnlyTheReadingsOfTheWindowShown() throws Exception {
		// zooming out loads the older readings, zooming back in must leave them out of the table
		for (String name : new String[] {"insulinTotalsChart", "overallChart"}) {
			drawAfter(() -> chart.setDefinition(ChartUtils.getString(name)));
			drawAfter(() -> chart.getChartViewer().zoomOut());
			drawAfter(() -> chart.getChartViewer().zoomIn());
			// The table may not be on screen, so hidden components are searched too.
			MedicalTableModel table = (MedicalTableModel) SwingTestSupport.all(chart, MedicalTable.class, false).get(0).getModel();
			Date start = chart.getDefinition().getViewPortStartDate();
			assertTrue(name, table.getRowCount() > 0);
			for (int row = 0; row < table.getRowCount(); row++) {
				assertFalse(name + " " + table.getValueAt(row, 0), ((Date) table.getValueAt(row, 0)).before(start));
			}
		}
	}

	@Test
	public void aOneDayOverviewFetchesWhatIsInForceAtItsEdges() throws Exception {
		// Three zoom-ins from the overall chart reach the one-day level, as the next assertion
		// checks.
		for (int i = 0; i < 3; i++) {
			drawAfter(() -> chart.getChartViewer().zoomIn());
		}
		Definition overview = chart.getDefinition();
		assertEquals(ZoomLevel.DAYS_1, overview.getCurrentZoomLevel());
		assertEquals(1, overview.getChunkCount());
		// Cleared so that only the requests made by the refresh are checked.
		server.asked.clear();
		drawAfter(() -> chart.refresh());
		long start = overview.getViewPortStartDate().getTime();
		// The profile request must start earlier than half a day into the window.
		assertTrue(server.asked.stream().anyMatch(r -> r.getObjectType() == BloodGlucoseProfile.class
			&& r.getRequestType() == RequestType.FIRST_BEFORE && r.getStartDT() < start + DAY / 2));
		// and the basal rate set after it, which carries the rate's step to the right edge
		assertTrue(server.asked.stream().anyMatch(r -> r.getObjectType() == InsulinBasalReading.class
			&& r.getRequestType() == RequestType.FIRST_AFTER));
	}

	@Test
	public void aLegendClickTogglesTheSeriesOfTheChartShown() throws Exception {
		// the 3-day and 28-day charts both have a "Today" series
		drawAfter(() -> chart.setDefinition(ChartUtils.getString("bgl28DayChart")));
		drawAfter(() -> chart.setDefinition(ChartUtils.getString("bgl3DayChart")));
		String today = ChartUtils.getString("today");
		Matcher area = Pattern.compile("coords=\"(\\d+),(\\d+),[^>]*dataSetName=" + today + "\"")
			.matcher(chart.getChartViewer().getChart().getLegend().getHTMLImageMap("", "", ""));
		assertTrue(area.find());
		// Two pixels inside the corner of the legend item, so the click lands on it.
		int x = Integer.parseInt(area.group(1)) + 2, y = Integer.parseInt(area.group(2)) + 2;
		MedicalChartViewer viewer = chart.getChartViewer();
		// invokeAndWait ensures the toggle has happened before the assertion reads it.
		SwingUtilities.invokeAndWait(() -> viewer.processMouseEvent(new MouseEvent(viewer, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false)));
		// The series of the 3-day chart shown must be hidden, even though the 28-day chart had a
		// series of the same name.
		assertFalse(chart.getDefinition().plotters.get(today).getVisible());
	}
}
