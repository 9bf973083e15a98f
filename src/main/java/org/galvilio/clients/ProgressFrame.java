/*
 * A window that shows an indeterminate progress panel with a message and a cancel button beneath
 * it. Callers can change the text with setMessage and attach the cancel action with
 * setCancelButtonListener.
 */
package org.galvilio.clients;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ProgressFrame extends JFrame {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Built with an empty message and a null font, so the label keeps its default font. The
	 * constructor then sets the real text.
	 */
	private ProgressPanel progress = new ProgressPanel("", null);
	private JButton cancelButton = new JButton(Messages.getString("cancel")); //$NON-NLS-1$
	
	
	public ProgressFrame()
	{
		this("");
	}
	
	public ProgressFrame(String message)
	{
		JPanel mainPanel = new JPanel(new BorderLayout());
		
		progress.setBorder(new EmptyBorder(30,30,30,30));
		
		progress.setMinimumSize(new Dimension(100,50));
		
		mainPanel.add(progress, BorderLayout.CENTER);
		mainPanel.add(cancelButton, BorderLayout.SOUTH);
		
		// The message is set before pack(), so the frame's size takes the label's text into
		// account.
		setMessage(message);
		
		this.getContentPane().add(mainPanel);
		
		pack();
	}
	
	public void setMessage(String message)
	{
		progress.setMessage(message);
	}
	
	public void setCancelButtonListener(ActionListener listener)
	{
		/* Remove all action listeners first */
		for (ActionListener l: cancelButton.getActionListeners())
		{
			cancelButton.removeActionListener(l);
		}
		cancelButton.addActionListener(listener);
	}
}
