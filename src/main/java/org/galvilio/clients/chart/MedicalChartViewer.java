package org.galvilio.clients.chart;

import ChartDirector.ChartViewer;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import org.apache.log4j.Logger;

/**
 * Chart viewer that zooms with the mouse wheel and redraws without fetching data when resized.
 */
public class MedicalChartViewer extends ChartViewer implements
  MouseWheelListener, MouseListener, MouseMotionListener, ComponentListener {

  private static final Logger logger = Logger.getLogger(
    MedicalChartViewer.class);

  public static final long serialVersionUID = 1;

  private MedicalChart parent;

  public MedicalChartViewer(MedicalChart parent, boolean mouseHandler) {
    this.parent = parent;
    // Scroll usage is the normal mode; zoom-in is set only for a moment while a wheel zoom is
    // replayed.
    setMouseUsage(1 /* scroll */);
    if (mouseHandler) {
      addMouseWheelListener(this);
      addMouseListener(this);
      addMouseMotionListener(this);
    }
    addComponentListener(this);
  }

  /**
   * Has no parent MedicalChart; componentResized takes the branch without a parent and zooming
   * must not be used.
   */
  public MedicalChartViewer(boolean mouseHandler) {
    setMouseUsage(1 /* scroll */);
    if (mouseHandler) {
      addMouseWheelListener(this);
      addMouseListener(this);
      addMouseMotionListener(this);
    }
    addComponentListener(this);
   }

  public void processMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);
  }

  public void mouseWheelMoved(MouseWheelEvent e) {
    logger.debug("mouseWheelMoved: called.");
    boolean zoomingIn = false;

    if (e.getWheelRotation() < 0) { // Forward
      zoomingIn = true;
    } else if (e.getWheelRotation() == 0) {
      logger.error("Unrecognised mouse wheel rotation: " + e.getWheelRotation());
      return;
    }

    // Simulate a left click with the mouse usage temporarily set to zoom in.
    int oldMouseUsage = getMouseUsage();
    if (zoomingIn) {
      setMouseUsage(3 /* zoom in */);

      processMouseEvent(new MouseEvent(((Component)e.getSource()),
          MouseEvent.MOUSE_PRESSED, e.getWhen(), e.getModifiers(), e.getX(),
          e.getY(), e.getX(), e.getY(), 1 /* clickCount */,
          false /* N/A */, MouseEvent.BUTTON1 /* Pressed left */));

      processMouseEvent(new MouseEvent(((Component)e.getSource()),
          MouseEvent.MOUSE_RELEASED, e.getWhen(), e.getModifiers(), e.getX(),
          e.getY(), e.getX(), e.getY(), 1 /* clickCount */,
          false /* N/A */, MouseEvent.BUTTON1 /* Pressed left */));

      processMouseEvent(new MouseEvent(((Component)e.getSource()),
          MouseEvent.MOUSE_CLICKED, e.getWhen(), e.getModifiers(), e.getX(),
          e.getY(), e.getX(), e.getY(), 1 /* clickCount */,
          false /* N/A */, MouseEvent.BUTTON1 /* Pressed left */));

      // Restore old mouse usage.
      setMouseUsage(oldMouseUsage);

      // Restore the focus
      requestFocus();
    } else {
      zoomOut();

      // Restore the focus
      requestFocus();
    }
  }

  /** Zooms in and schedules a redraw */
  public void zoomIn() {
    zoom(true);
  }

  /** Zooms out and schedules a redraw */
  public void zoomOut() {
    zoom(false);
  }

  public boolean isZoomMax(boolean zoomingIn) {
    logger.debug("isZoomMax: zoomIn? " + zoomingIn);

    Definition definition = parent.getDefinition();

    // With no zoom levels, zooming in is never allowed. Zooming out stops once the real width
    // covers all the data.
    if ((definition == null) || (definition.getCurrentZoomLevel() == null)) {

      if (zoomingIn) {
        return true;

      } else {
        if (parent.getDefinition() == null) {
          // No definition available
          return true;
        }

        return parent.getDefinition().getRealViewPortWidth() == 1;
      }

    } else {
      return (zoomingIn) ? definition.isAtMinZoomLevel() : definition.isAtMaxZoomLevel();
    }
  }

  /**
   * Keeps the right edge of the view fixed and moves the left edge. The new width comes from the
   * zoom level duration, or from the library's zoom ratio when there are no levels.
   */
  private synchronized void zoom(boolean zoomingIn) {
    Definition definition = parent.getDefinition();

    // Keep the right side static and move the left side
    // when zooming in or out.
    double leftPos = 0;
    double rightPos = 0;
    double oldWidth = definition.getRealViewPortWidth();
    double newWidth;
    if (definition.getCurrentZoomLevel() != null) {
      // Get the new zoom level
      ZoomLevel zoomLevel = (zoomingIn) ? definition.zoomIn()
          : definition.zoomOut();
      rightPos = definition.getRealViewPortRight();

      // Work out the new width from the zoom level's duration
      newWidth = (double)zoomLevel.getDuration()
        / definition.getMaxDuration();

    } else {
      newWidth = getZoomNewWidth(zoomingIn);
      rightPos = definition.getRealViewPortRight();
    }

    logger.debug("rightPos = " + rightPos);
    logger.debug("oldWidth = " + oldWidth);
    logger.debug("newWidth = " + newWidth);
    // Calculate the new left point by going to the right corner and moving
    // it across an amount equal to the window width.
    leftPos = rightPos - newWidth;
    // Cancels any pending redraw before the view port changes, then refreshes at once and
    // schedules one more redraw.
    parent.cancelRedraw();
    // Zooming in never lengthens the duration, and setRealViewPortLeft keeps the left edge inside
    // the data by the current width, so the narrower width goes first to keep the right edge.
    if (zoomingIn) {
      definition.setRealViewPortWidth(newWidth);
    }
    // The left edge must be set before the width: setRealViewPortLeft can make the duration
    // longer, and the width is then worked out under that duration.
    definition.setRealViewPortLeft(leftPos);
    definition.setRealViewPortWidth(newWidth);
    parent.refreshNoFetch();
    parent.redrawShortly();
    requestFocusInWindow();
  }

  private double getZoomNewWidth(boolean zoomingIn) {
    logger.debug("getZoomNewWidth");

    double zoomRatio = getZoomOutRatio();
    if (zoomingIn) {
      zoomRatio = getZoomInRatio();
    }

    double oldWidth = parent.getDefinition().getRealViewPortWidth();
    double newWidth = oldWidth / zoomRatio;
    double newLeft = 0;

    // Check our limits
    if (newWidth > 1.0) {
      return 1.0;
    }
    logger.debug("getZoomNewWidth: old width: " + oldWidth + " :: new width: "
        + newWidth + " :: ratio: " + zoomRatio + " :: limit: " + newLeft);
    return newWidth;
  }

  public void updateImageMap() {

    if (getChart() == null) {
      return;
    }

    String map = getChart().getHTMLImageMap("clickable",
      "", "title='{dataSetName}: {value} - {x|dd mmm hh:nn}'");

    if (getChart() != null && getChart().getLegend() != null) {
      // The "legend=1" query is what hotSpotClicked checks to tell legend clicks from clicks on
      // data.
      map += getChart().getLegend().getHTMLImageMap("clickable?legend=1",
        "", "title='{dataSetName}'");
    }

    setImageMap(map);
  }

  public double getViewPortRight() {
    return getViewPortLeft() + getViewPortWidth();
  }

  public void setViewPortRight(double right) {
    setViewPortLeft(right - getViewPortWidth());
  }

  // Component methods
  public void componentHidden(ComponentEvent e) {}
  public void componentMoved(ComponentEvent e) {}
  public void componentResized(ComponentEvent e) {

    if (parent != null) {
      // Redraw without fetching data, then update the view port
      // without updating the chart.
      parent.refreshNoFetch();
      logger.debug("Chart reload by component resize.");
      // The chart has already been redrawn by refreshNoFetch, so only the view port is updated
      // here.
      updateViewPort(false, true);

    } else {
      updateViewPort(true, true);
    }
  }

  public void componentShown(ComponentEvent e) {}

  // MouseListener and MouseMotionListener methods
  public void mouseClicked(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {
    // Take the focus when the mouse enters the chart.
    requestFocus();
  }
  public void mouseExited(MouseEvent e) {}
  public void mousePressed(MouseEvent e) {}
  public void mouseReleased(MouseEvent e) {}
  public void mouseDragged(MouseEvent e) {
  }

  // Take the focus when the mouse moves over the chart.
  // This gives keyboard access.
  public void mouseMoved(MouseEvent e) {
    requestFocus();
  }
}
