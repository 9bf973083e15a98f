/*
 * Lets controller code ask whether separate windows are in use, and open or close popup panels
 * identified by their title.
 */
package org.galvilio.clients;

import javax.swing.JPanel;

public interface GUI
{
	public boolean useWindows();
	public void showAsPopupWindow(String title, JPanel panel) throws UnimplementedException;
	public void removePopupWindow(String title) throws UnimplementedException;
}
