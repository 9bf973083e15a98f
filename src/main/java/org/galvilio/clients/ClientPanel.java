package org.galvilio.clients;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

/**
 * Manages the look and feel of the client GUIs: a title logo at the top
 * and a gradient background.
 */
public class ClientPanel extends JPanel
{
  public static final Color GP_COLOR = new Color(200, 200, 255);
  public static final Color ADMIN_COLOR = new Color(255, 200, 200);
  
  private static final long serialVersionUID = 1L;
  private JPanel top = new JPanel(new BorderLayout());
  private JPanel bottom;
  private JPanel topRight;
  private LogoPanel topLeft;
  private Color color = GP_COLOR;
  /**
   * Pass in what you want the title to be, e.g. "GP Client"
   * 
   * @param title - the title of the app
   */
  public ClientPanel(String title)
  {
    this.top.setOpaque(false);
    this.topLeft = new LogoPanel(title);
    // The logo goes on the leading side for the locale: west for left-to-right text, east for
    // right-to-left.
    if (I18N.ORIENTATION.isLeftToRight())
    {
      top.add(topLeft, BorderLayout.WEST);
    }
    else
    {
      top.add(topLeft, BorderLayout.EAST);
    }
    setLayout(new BorderLayout());
    add(top, BorderLayout.NORTH);
  }


  public ClientPanel(String title, Color color)
  {
    this(title);
    // A null colour keeps the GP_COLOR default.
    if (color != null)
    {
      this.color = color;
    }
  }

  protected void setTitle(String title)
  {
    if (this.topLeft != null)
      this.topLeft.setTitle(title);
  }
  /**
   * Set the top right component to be given component.
   * It will be displayed in the top right corner of the GUI.
   * 
   * @param top
   */
  protected void setTop(JPanel top)
  {
    // Only one top-right component is kept; the previous one is removed before the new one is
    // added.
    if (this.topRight != null)
    {
      this.top.remove(this.topRight);
    }
    this.topRight = top;

    // Placed on the trailing side, opposite the logo.
    if (I18N.ORIENTATION.isLeftToRight())
    {
      this.top.add(this.topRight, BorderLayout.EAST);
    }
    else
    {
      this.top.add(this.topRight, BorderLayout.WEST);
    }
    // validate and repaint are needed so the layout change shows while the panel is on screen.
    validate();
    repaint();
  }


  /**
   * Sets the bottom component in the application.
   * The given component will be placed in the CENTER of the layout.
   *
   * @param bottom
   */
  protected void setBottom(JPanel bottom)
  {
    // Keeps a single centre component in place of the old one.
    if (this.bottom != null)
      remove(this.bottom);

    this.bottom = bottom;

    add(this.bottom, BorderLayout.CENTER);
    validate();
    repaint();
  }

  protected void clear(Graphics g)
  {
    // Calls the superclass painting directly, because paintComponent below is overridden.
    super.paintComponent(g);
  }

  @Override
  public void paintComponent(Graphics g)
  {
    clear(g);
    Graphics2D g2 = (Graphics2D)g;
    Stroke oldstroke = g2.getStroke();

    RenderingHints rh = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                                           RenderingHints.VALUE_ANTIALIAS_ON);
    rh.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g2.setRenderingHints(rh);

    // Only the stroke is saved and restored afterwards; the rendering hints set above stay on g2.
    g2.setStroke(new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    
    int width = getWidth();
    int height = getHeight();
    // Fill the background with a gradient from white down to the panel colour
    g2.setPaint(new GradientPaint(0, 0, Color.WHITE, 0, height, color));
    // Covers the whole panel, so anything the superclass painted is overdrawn.
    g2.fill(new Rectangle2D.Double(0, 0, width, height));
    
    g2.setStroke(oldstroke);
  }
}
