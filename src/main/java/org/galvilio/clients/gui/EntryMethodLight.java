/*
 * Paints a small round indicator for a reading's entry method, blue for AUTOMATIC, yellow for
 * MANUAL and white for anything else including null, with a black outline and a matching localised
 * tooltip.
 */
package org.galvilio.clients.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ResourceBundle;

import javax.swing.JLabel;

import org.galvilio.readings.EntryMethod;

public class EntryMethodLight extends JLabel {
	/**
	 * Fixed width and height in pixels; the 8-pixel circle drawn at offset 1 leaves a one-pixel
	 * margin on each side.
	 */
	public static final int SIZE = 10;
	
	private static final long serialVersionUID = 1L;
	
	private EntryMethod entryMethod = null;
	
	private ResourceBundle resources = null;
	
	public EntryMethodLight(ResourceBundle resources) {
		this.resources = resources;
		
		this.setMinimumSize(new Dimension(SIZE, SIZE));
		this.setMaximumSize(new Dimension(SIZE, SIZE));
		this.setPreferredSize(new Dimension(SIZE, SIZE));
	}
	
	/**
	 * Tooltip texts come from the constructor's resource bundle, which must hold
	 * automatic_reading, manual_reading and unknown_reading or getString throws
	 * MissingResourceException.
	 */
	public void setEntryMethod(EntryMethod entryMethod) {
		this.entryMethod = entryMethod;
		
		if (this.entryMethod == EntryMethod.AUTOMATIC)
			this.setToolTipText(resources.getString("automatic_reading"));
		else if (this.entryMethod == EntryMethod.MANUAL)
			this.setToolTipText(resources.getString("manual_reading"));
		else
			this.setToolTipText(resources.getString("unknown_reading"));
		this.repaint();
	}
	
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
	    Graphics2D g2d = (Graphics2D) g;
	      
	    RenderingHints rh = new RenderingHints(
	        RenderingHints.KEY_ANTIALIASING,
	        RenderingHints.VALUE_ANTIALIAS_ON);
	      
	    rh.put(RenderingHints.KEY_RENDERING,
	        RenderingHints.VALUE_RENDER_QUALITY);
	      
	    // Antialiasing smooths the edge of the small circle, which would look jagged at this size.
	    g2d.setRenderingHints(rh);
	    
	    if (entryMethod == EntryMethod.AUTOMATIC)
	    	g2d.setColor(Color.BLUE);
	    else if (entryMethod == EntryMethod.MANUAL)
	    	g2d.setColor(Color.YELLOW);
	    else
	    	g2d.setColor(Color.WHITE);
	    g2d.fillOval(1, 1, 8, 8);
	    
	    g2d.setColor(Color.BLACK);
	    g2d.drawOval(1, 1, 8, 8);
	}
}
