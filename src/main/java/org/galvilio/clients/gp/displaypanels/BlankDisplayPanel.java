/*
 * Shows nothing. It holds one transparent, empty panel and ignores any patient it is given.
 */
package org.galvilio.clients.gp.displaypanels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

import org.galvilio.clients.DisplayPanel;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;

public class BlankDisplayPanel extends DisplayPanel 
{
	private static final long serialVersionUID = 1L;
	public BlankDisplayPanel()
	{
		// Passes null where the other panels pass their PatientRecordController, so this panel has
		// no controller to call.
		super(new GridBagLayout(), null);
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		add(panel, Utils.getGridBagConstraints(panel, 0, 0, 1, 1, GridBagConstraints.WEST, null, GridBagConstraints.HORIZONTAL, 0.5, 0.5));
	}
	@Override
	public void setPatient(Patient patient) 
	{
		// do nothing
	}
}
