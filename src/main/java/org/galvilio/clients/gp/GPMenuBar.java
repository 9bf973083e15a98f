/*
 * Menu bar for the GP window, built by the shared client menu bar by calling createMenu with null.
 */
package org.galvilio.clients.gp;

import org.galvilio.clients.ClientMenuBar;

public class GPMenuBar extends ClientMenuBar
{

	private static final long serialVersionUID = 1L;

	public GPMenuBar(GPGuiController guiController)
	{
		super(guiController);
		
		createMenu(null);
	}

}
