/*
 * Builds a button showing an edit icon loaded from the classpath at a fixed 24x24 size, or, when
 * that resource is not found, the localised "edit" text at its natural size.
 */
package org.galvilio.clients.gui;

import java.awt.Dimension;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.galvilio.clients.Messages;

public class EditButton extends JButton {
	private static final long serialVersionUID = 1L;
	
	public EditButton() {
		ImageIcon icon = null;
		URL imageUrl = PatientRecordReading.class.getResource("/toolbarButtonGraphics/general/Edit16.gif");
		if (imageUrl != null) {
			icon = new ImageIcon(imageUrl);
		}
		if (icon != null) {
			this.setMinimumSize(new Dimension(24, 24));
			this.setMaximumSize(new Dimension(24, 24));
			this.setPreferredSize(new Dimension(24, 24));
			this.setIcon(icon);
		} else {
			this.setText(Messages.getString("edit"));
		}
	}
}
