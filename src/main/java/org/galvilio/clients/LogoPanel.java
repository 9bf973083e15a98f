/*
 * Fixed-size header with a logo image above a bold title, stacked in a two-row grid pinned to the
 * top. Image alignment and text direction follow I18N.ORIENTATION. setTitle later replaces the
 * title text.
 */
package org.galvilio.clients;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class LogoPanel extends JPanel {

	private static final Logger logger = Logger.getLogger(LogoPanel.class);

	private static final long serialVersionUID = 1L;

	private JTextArea titleLabel;

	public LogoPanel(final String title) {
		super(new BorderLayout());
		setOpaque(false);
		// Minimum and preferred size are both 250 by 120, so layouts that honour them keep the
		// header at that size.
		setMinimumSize(new Dimension(250, 120));
		setPreferredSize(new Dimension(250, 120));

		JPanel panel = new JPanel(new GridLayout(2, 1));
		panel.setOpaque(false);

		int alignment = I18N.ORIENTATION.isLeftToRight() ? SwingConstants.LEFT
				: SwingConstants.RIGHT;
		JLabel logoLabel = new JLabel(
				new ImageIcon("images/axon-t4-net-logo-small.png"), alignment);
		logoLabel.setBorder(new EmptyBorder(10, 10, 4, 4));
		panel.add(logoLabel);
		
		// A non-editable, transparent JTextArea serves as the title, so it follows the component
		// orientation and shows line breaks in the title.
		titleLabel = new JTextArea(title);
		titleLabel.setComponentOrientation(I18N.ORIENTATION);
		titleLabel.setEditable(false);
		// A null family name selects the default font family.
		titleLabel.setFont(new Font(null, Font.BOLD, 28));
		titleLabel.setBorder(new EmptyBorder(4, 8, 4, 4));
		titleLabel.setOpaque(false);
		panel.add(titleLabel);

		add(panel, BorderLayout.NORTH);
	}

	public void setTitle(final String title) {
		// If this runs before the title area exists, it logs an error instead of throwing.
		if (titleLabel != null) {
			titleLabel.setText(title);
		} else {
			logger.error("titleLabel is null");
		}
	}

}
