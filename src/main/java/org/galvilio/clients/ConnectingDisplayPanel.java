/*
 * Shows a waiting label with an indeterminate progress bar while connecting, and on failure swaps
 * to a failure message with a retry button. Clicking retry switches back to the reconnection view
 * itself, while listeners added through addRetryListener do the actual retrying. showFailedMessage
 * and showReconnectionMessage toggle between the two states.
 */
package org.galvilio.clients;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;

public class ConnectingDisplayPanel extends DisplayPanel
{
	private static final long serialVersionUID = 1L;
  private ResourceBundle rb = null;
  private JLabel connectingLabel = null;
	private JProgressBar progressBar = null;
	private JButton retryButton = null;
	
	public ConnectingDisplayPanel(ResourceBundle rb)
	{
	  // Passes no patient record controller; the panel works only from the resource bundle it is
	  // given.
	  super(new GridBagLayout(), null);
	  this.rb = rb;
	  this.setOpaque(false);

	  connectingLabel = new JLabel(rb.getString("wait_message"));
	  progressBar = new JProgressBar();
	  progressBar.setIndeterminate(true);
	  retryButton = new JButton(rb.getString("retry"));
	  retryButton.setVisible(false);
	  retryButton.addActionListener(new ActionListener()
	  {
	    // Runs alongside any listeners from addRetryListener; it disables the button and switches
	    // to the reconnection view.
	    public void actionPerformed(ActionEvent e)
	    {
	      // Enabled again by showFailedMessage if the connection fails.
        retryButton.setEnabled(false);
        showReconnectionMessage();
      }
	  });
	  setOpaque(false);
	  add(connectingLabel, Utils.getGridBagConstraints(connectingLabel, 0, 0, 10));
	  add(progressBar, Utils.getGridBagConstraints(progressBar, 0, 1, 10));
	  add(retryButton, Utils.getGridBagConstraints(retryButton, 0, 2, 10));
	}

  public void setPatient(Patient patient)
  {
    // Don't need to do anything with this
  }
  
  public void showFailedMessage()
  {
    connectingLabel.setText(rb.getString("failed_message"));
    // Stops the animation and hides the bar, leaving the retry button as the only control below
    // the label.
    progressBar.setIndeterminate(false);
    progressBar.setEnabled(false);
    progressBar.setValue(0);
    progressBar.setVisible(false);
    retryButton.setVisible(true);
    retryButton.setEnabled(true);
  }
  
  public void showReconnectionMessage()
  {
    connectingLabel.setText(rb.getString("reconnection_message"));
    progressBar.setIndeterminate(true);
    progressBar.setEnabled(true);
    progressBar.setVisible(true);
    retryButton.setVisible(false);
  }
  
  public void addRetryListener(ActionListener l)
  {
    retryButton.addActionListener(l);
  }

  public void removeRetryListener(ActionListener l)
  {
    retryButton.removeActionListener(l);
  }
}
