package org.galvilio.clients.gp;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * A fixed size picture area: the photo is scaled to fit it, keeping its proportions; with no photo
 * an empty framed box is drawn.
 */
public class Photo extends JComponent {

	private static final long serialVersionUID = 1L;

	private int width;
	private int height;
	private ImageIcon photo = null;

	public Photo(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * @param photo the photo to show; null clears it
	 */
	public void setPhoto(ImageIcon photo) {
		this.photo = photo;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width - 1, height - 1);
		// A photo with no size, such as one not yet loaded, is skipped; this also prevents
		// dividing by zero.
		if (photo != null && photo.getIconWidth() > 0 && photo.getIconHeight() > 0) {
			// For example, a 200 by 100 photo in a 100 by 100 area: scale is 0.5, so it is drawn
			// 100 by 50, 25 pixels down.
			double scale = Math.min((double) width / photo.getIconWidth(), (double) height / photo.getIconHeight());
			int w = (int) (photo.getIconWidth() * scale);
			int h = (int) (photo.getIconHeight() * scale);
			g.drawImage(photo.getImage(), (width - w) / 2, (height - h) / 2, w, h, this);
		}
		g.setColor(Color.GRAY);
		// Drawn after the photo, so the frame stays on top of it.
		g.drawRect(0, 0, width - 1, height - 1);
	}
}
