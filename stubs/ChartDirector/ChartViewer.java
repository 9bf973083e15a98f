// Stand-in for the commercial ChartDirector library, which no package registry serves: only the
// members this project calls.
package ChartDirector;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Shows a chart's image and keeps the view port: left and width as fractions of the full range.
 * Mouse usage 1 scrolls by dragging; usage 3 zooms in around a clicked x. A click on an area of
 * the image map reaches the hot spot listeners with the area's query as attributes.
 */
public class ChartViewer extends JComponent {

	private static final long serialVersionUID = 1L;
	private static final Pattern AREA = Pattern.compile(
		"coords=\"(-?\\d+),(-?\\d+),(-?\\d+),(-?\\d+)\" href=\"([^\"]*)\"(?: title='([^']*)')?");

	private volatile XYChart chart;
	private volatile Image image;
	/** Rectangle, attributes and title of each area. */
	private volatile List<Object[]> areas = new ArrayList<Object[]>();
	private final List<HotSpotListener> hotSpotListeners = new CopyOnWriteArrayList<HotSpotListener>();
	private final List<ViewPortListener> viewPortListeners = new CopyOnWriteArrayList<ViewPortListener>();
	private int mouseUsage;
	private double left, width = 1, zoomInWidthLimit = 0.01, zoomOutWidthLimit = 1, dragLeft;
	private Point dragFrom;
	private boolean dragged, updatePending, updateChart, updateImageMap;

	public ChartViewer() {
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	public void setChart(XYChart c) {
		chart = c;
		image = c == null ? null : c.makeImage();
		repaint();
	}

	public XYChart getChart() {
		return chart;
	}

	public void setImageMap(String map) {
		List<Object[]> list = new ArrayList<Object[]>();
		Matcher m = AREA.matcher(map == null ? "" : map);
		while (m.find()) {
			Hashtable<String, String> attrs = new Hashtable<String, String>();
			String href = m.group(5);
			for (String p : href.substring(href.indexOf('?') + 1).split("&")) {
				int e = p.indexOf('=');
				if (e > 0) {
					attrs.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
				}
			}
			int x = Integer.parseInt(m.group(1)), y = Integer.parseInt(m.group(2));
			String title = m.group(6) == null ? null : m.group(6).replace("&#39;", "'").replace("&amp;", "&");
			list.add(new Object[] {new Rectangle(x, y, Integer.parseInt(m.group(3)) - x, Integer.parseInt(m.group(4)) - y), attrs, title});
		}
		areas = list;
	}

	public void addHotSpotListener(HotSpotListener l) {
		if (!hotSpotListeners.contains(l)) {
			hotSpotListeners.add(l);
		}
	}

	public void addViewPortListener(ViewPortListener l) {
		viewPortListeners.add(l);
	}

	/**
	 * Keeps the view port inside the full range and tells the listeners on the event thread: in
	 * this call when made there, else soon after; calls made while one is waiting join it.
	 */
	public void updateViewPort(boolean needUpdateChart, boolean needUpdateImageMap) {
		width = Math.min(width, zoomOutWidthLimit);
		left = Math.max(0, Math.min(left, 1 - width));
		synchronized (this) {
			updateChart |= needUpdateChart;
			updateImageMap |= needUpdateImageMap;
			if (updatePending) {
				return;
			}
			updatePending = true;
		}
		if (SwingUtilities.isEventDispatchThread()) {
			fireViewPortChanged();
		} else {
			SwingUtilities.invokeLater(this::fireViewPortChanged);
		}
	}

	private void fireViewPortChanged() {
		ViewPortChangedEvent e;
		synchronized (this) {
			e = new ViewPortChangedEvent(this, updateChart, updateImageMap);
			updatePending = updateChart = updateImageMap = false;
		}
		for (ViewPortListener l : viewPortListeners) {
			l.viewPortChanged(e);
		}
	}

	public void setMouseUsage(int usage) {
		mouseUsage = usage;
	}

	public int getMouseUsage() {
		return mouseUsage;
	}

	public double getZoomInRatio() {
		return 2;
	}

	public double getZoomOutRatio() {
		return 0.5;
	}

	public void setZoomInWidthLimit(double limit) {
		zoomInWidthLimit = limit;
	}

	public void setZoomOutWidthLimit(double limit) {
		zoomOutWidthLimit = limit;
	}

	public double getViewPortLeft() {
		return left;
	}

	public void setViewPortLeft(double left) {
		this.left = left;
	}

	public double getViewPortWidth() {
		return width;
	}

	public void setViewPortWidth(double width) {
		this.width = width;
	}

	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			dragFrom = e.getPoint();
			dragLeft = left;
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED && dragged) {
			dragged = false;
			updateViewPort(true, true);
		} else if (e.getID() == MouseEvent.MOUSE_CLICKED && mouseUsage == 3) {
			zoomIn(e.getX());
		} else if (e.getID() == MouseEvent.MOUSE_CLICKED && areaAt(e.getPoint()) != null) {
			HotSpotEvent h = new HotSpotEvent(this, (Hashtable<?, ?>) areaAt(e.getPoint())[1]);
			for (HotSpotListener l : hotSpotListeners) {
				l.hotSpotClicked(h);
			}
		}
		super.processMouseEvent(e);
	}

	protected void processMouseMotionEvent(MouseEvent e) {
		XYChart c = chart;
		if (e.getID() == MouseEvent.MOUSE_DRAGGED && mouseUsage == 1 && dragFrom != null && c != null && c.plotW > 0 && width < 1) {
			left = dragLeft - (e.getX() - dragFrom.x) * width / c.plotW;
			dragged = true;
			updateViewPort(true, false);
		}
		super.processMouseMotionEvent(e);
	}

	/** Halves the width (down to the limit) keeping the clicked x at its place. */
	private void zoomIn(int x) {
		XYChart c = chart;
		double w = Math.max(width / getZoomInRatio(), zoomInWidthLimit);
		if (w >= width) {
			return;
		}
		double f = c == null || c.plotW <= 0 ? 0.5 : Math.min(1, Math.max(0, (x - c.plotX) / (double) c.plotW));
		left += f * (width - w);
		width = w;
		updateViewPort(true, true);
	}

	private Object[] areaAt(Point p) {
		List<Object[]> list = areas;
		for (int i = list.size() - 1; i >= 0; i--) {
			if (((Rectangle) list.get(i)[0]).contains(p)) {
				return list.get(i);
			}
		}
		return null;
	}

	public String getToolTipText(MouseEvent e) {
		Object[] a = areaAt(e.getPoint());
		return a == null ? null : (String) a[2];
	}

	public Dimension getPreferredSize() {
		Image i = image;
		return i == null ? super.getPreferredSize() : new Dimension(i.getWidth(null), i.getHeight(null));
	}

	protected void paintComponent(Graphics g) {
		Image i = image;
		if (i != null) {
			g.drawImage(i, 0, 0, null);
		}
	}
}
