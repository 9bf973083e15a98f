package org.galvilio.clients;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class ConnectingPanel extends ClientPanel
{
	private static final long serialVersionUID = 1L;
	private static final String BUNDLE = "org.galvilio.clients.resources.ConnectingPanelResources";
	private ConnectingDisplayPanel panel;
	public ConnectingPanel()
	{
	  // A null colour falls back to the default panel colour.
	  this(null);
	}
	
	public ConnectingPanel(Color color)
	{
		// Starts with an empty title, then sets the localized one once the bundle is loaded.
		super("", color);
		ResourceBundle rb = ResourceBundle.getBundle(BUNDLE);
		setTitle(rb.getString("connecting"));
		panel = new ConnectingDisplayPanel(rb);
		setBottom(panel);
	}
	
	/**
	 * Tell the panel to show that the connection failed.
	 */
	public void showConnectionFailedMessage()
	{
	  panel.showFailedMessage();
	}
	
	public void showReconnectionMessage()
	{
	  panel.showReconnectionMessage();
	}
	
	/**
	 * Add an action listener to the panel - use to handle a retry
	 * operation when the connection has failed (such as the user clicking
	 * "retry" on the panel).
	 * @param listener
	 */
	public void addRetryListener(ActionListener listener)
	{
	  panel.addRetryListener(listener);
	}
}
