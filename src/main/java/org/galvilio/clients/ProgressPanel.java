/*
 * A transparent panel that places a message label and a spinning, indeterminate progress bar in a
 * GridBagLayout through Utils.getGridBagConstraints. setMessage changes only the label text.
 */
package org.galvilio.clients;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import org.galvilio.shared.Utils;

public class ProgressPanel extends JPanel
{

	private static final long serialVersionUID = 1L;
	private JProgressBar progressBar;
	private JLabel progressLabel;
	
	
	public ProgressPanel(String message, Font labelFont)
	{
		super(new GridBagLayout());
		
		setBorder(new EmptyBorder(10,10,10,10));
		
		progressLabel = new JLabel(message);
		
		// With a null font, the label keeps the look-and-feel default.
		if (labelFont != null)
			progressLabel.setFont(labelFont);
		
		progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		// Giving both the minimum and preferred size keeps the bar at 300 by 30 pixels when
		// GridBagLayout would shrink it.
		progressBar.setMinimumSize(new Dimension(300, 30));
		progressBar.setPreferredSize(new Dimension(300, 30));
		
		// Not opaque, so the parent's background shows around the label and bar.
		setOpaque(false);
		
		add(progressLabel, Utils.getGridBagConstraints(progressLabel, 0, 0, 1, 1, GridBagConstraints.CENTER,
				new Insets(10,10,10,10), GridBagConstraints.HORIZONTAL, 1.0, 0.0));
		add(progressBar, Utils.getGridBagConstraints(progressBar, 0, 1, 1, 1, GridBagConstraints.CENTER,
				new Insets(10,0,0,0)));
	}
	
	public void setMessage(String message)
	{
		progressLabel.setText(message);
	}
}
