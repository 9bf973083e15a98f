/*
 * Wraps a text field, formatted when a formatter is given, and an edit button in a panel, and
 * turns edits into NewValueEvents for registered listeners. The isEditable field decides whether
 * editing is allowed at all, while the inner field's own editable state marks an edit in progress.
 * The button, or a click on a locked field, toggles edit mode; leaving it by the button or Enter
 * fires the text, Escape restores the text saved when editing began, and focus loss can also fire
 * when m_triggerChange is set.
 */
package org.galvilio.clients.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JFormattedTextField;
import javax.swing.JFormattedTextField.AbstractFormatter;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.galvilio.shared.Utils;

public class LockableTextField extends JPanel implements FocusListener {
	private static final Logger logger = Logger.getLogger(LockableTextField.class);
	
	private static final long serialVersionUID = 1L;
	
	private JTextField valueField;
	private EditButton editButton;
	private boolean isEditable = false;
	private boolean m_triggerChange = false;
	private ArrayList<NewValueListener> newValueListeners = new ArrayList<NewValueListener>();
	/**
	 * Text saved when editing begins, by the button or on focus gain, and put back by Escape.
	 */
	private String oldValue = null;
	/**
	 * Set on Enter so that the focus loss following the button click does not fire the same value
	 * again; cleared on each focus gain.
	 */
	private boolean alreadyFired = false;
	private String oldTooltip = null;
	
	public LockableTextField(boolean isEditable, AbstractFormatter formatter, boolean triggerChangeEventOnUnfocus) {
		this(isEditable, formatter);

		setTriggerChangeEventOnUnfocus(triggerChangeEventOnUnfocus);

	}
	
	public LockableTextField(boolean isEditable, AbstractFormatter formatter) {
		super(new GridBagLayout());
		
		this.isEditable = isEditable;
		
		setOpaque(false);
		
		if (formatter != null) {
			valueField = new JFormattedTextField(formatter);
		} else {
			valueField = new JTextField();
		}
		
		// When editing is allowed the inner field keeps JTextField's default editable state, so it
		// starts in edit mode.
		if (isEditable == false) {
			valueField.setEditable(false);
			valueField.setBackground(UIManager.getColor("TextField.inactiveBackground"));
		} else {
			valueField.setBackground(UIManager.getColor("TextField.background"));
		}
		
		Dimension dims = new Dimension(50, 22);
		valueField.setMinimumSize(dims);
		valueField.setPreferredSize(dims);
		
		add(valueField, Utils.getGridBagConstraints(valueField, 0, 0, GridBagConstraints.WEST));
		
		valueField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent event) {
				if (isEditable()) {
					// In edit mode, Enter clicks the button, which leaves edit mode and fires the
					// event; moving focus to the button then runs focusLost, which alreadyFired
					// keeps from firing a second time.
					if (event.getKeyCode() == KeyEvent.VK_ENTER) {
						alreadyFired = true;		// the edit button generates newValue event
						editButton.doClick();
						editButton.grabFocus();
					}
					if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
						// Cancelled - set text back to old value...
						if (oldValue == null || oldValue.length() == 0) {
							logger.debug("Resetting value to null");
							// A formatted field is cleared through setValue so its committed value
							// is reset, not only its text.
							if (valueField instanceof JFormattedTextField) {
								((JFormattedTextField)valueField).setValue(null);
							} else {
								valueField.setText(null);
							}
						} else {
							logger.debug("Resetting value to " + oldValue);
							valueField.setText(oldValue);
						}
						if (oldTooltip != null) {
							valueField.setToolTipText(oldTooltip);
							oldTooltip = null;
						}
						valueField.setEditable(false);
						valueField.setBackground(UIManager.getColor("TextField.background"));
						logger.debug("valueField text is " + valueField.getText());
					}
				}
			}
		});
		valueField.addFocusListener(this);
		
		editButton = new EditButton();
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Each click flips edit mode: entering it saves oldValue and selects all text,
				// leaving it fires the current text to every listener even when unchanged.
				if (isEditable()) {
					valueField.setEditable(!valueField.isEditable());
					if (valueField.isEditable()) {
						oldValue = valueField.getText();
						logger.debug("oldValue is " + oldValue);
						valueField.setBackground(new Color(163, 231, 97));
						valueField.selectAll();
					} else {
						valueField.setBackground(UIManager.getColor("TextField.background"));
						fireNewValueChangedEvent(new NewValueEvent(valueField, valueField.getText()));
					}
					valueField.grabFocus();
				}
			}
		});
		
		valueField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				// A click on a locked field starts editing as if the button were pressed; the
				// button's own isEditable check still applies.
				if (valueField.isEditable() == false) {
					editButton.doClick();
				}
			}
		});
		
		add(editButton, Utils.getGridBagConstraints(editButton, 1, 0, 1, 1, GridBagConstraints.WEST, new Insets(2, 7, 2, 2)));
	}
	
	public void addNewValueListener(NewValueListener newValueListener) {
		newValueListeners.add(newValueListener);
	}
	
	public void removeNewValueListener(NewValueListener newValueListener) {
		newValueListeners.remove(newValueListener);
	}
	
	/**
	 * Listeners run in registration order on the calling thread; one added twice is called twice,
	 * and remove drops only its first occurrence.
	 */
	private void fireNewValueChangedEvent(NewValueEvent event) {
		for (NewValueListener nvl: newValueListeners) {
			nvl.newValue(event);
		}
	}
	
	/**
	 * A null value shows empty text and a null tooltip sets an empty one; the tooltip is also kept
	 * in oldTooltip so focus loss and Escape can restore it.
	 */
	public void updateValue(Object value, String oldTooltip) {
		this.oldTooltip = oldTooltip;
		if (value != null) {
			valueField.setText(value.toString());
		} else {
			valueField.setText("");
		}
		if (oldTooltip != null) {
			valueField.setToolTipText(oldTooltip);
		} else {
			valueField.setToolTipText("");
		}
	}
	
	public boolean isEditable() {
		return isEditable;
	}
	
	public void setEditable(boolean value) {
		isEditable = value;
		valueField.setEditable(value);
		editButton.setEnabled(value);
	}
	
	public String getText() {
		return valueField.getText();
	}
	
	public JTextField getField() {
		return valueField;
	}
	
	public EditButton getButton() {
		return editButton;
	}

	public void setTriggerChangeEventOnUnfocus(boolean triggerChangeEventOnUnfocus) {
		m_triggerChange = triggerChangeEventOnUnfocus;
	}

	public void focusGained(FocusEvent event) {
		if (isEditable()) {
			oldValue = valueField.getText();
			logger.debug("oldValue is " + oldValue);
			valueField.setBackground(new Color(163, 231, 97));
			alreadyFired = false;
			logger.debug("focus gained - oldTooltip=" + oldTooltip);
			JTextField tf = (JTextField)event.getSource();

			// The field may have no tooltip yet if updateValue has not been called.
			String tip = tf.getToolTipText();
			// Saves the present tooltip for focusLost to restore; when the field has none,
			// oldTooltip becomes null.
			if (tip == null || tip.equals(oldTooltip) == false) {
				oldTooltip = tip;
			}
			
			tf.setToolTipText("<html>Enter the value and press Enter or press Escape to cancel</html>");
			// Modifiers 2 is InputEvent.CTRL_MASK, so this posts a Ctrl+F1 press, the keystroke
			// Swing binds to showing a component's tooltip, making the instruction text appear at
			// once.
			tf.dispatchEvent(new KeyEvent(tf, KeyEvent.KEY_PRESSED, 0L, 
                    2, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED));
		}
	}

	public void focusLost(FocusEvent event) {
		if (isEditable()) {
			valueField.setBackground(UIManager.getColor("TextField.background"));
			logger.debug("focus lost - oldTooltip=" + oldTooltip);
			if (oldTooltip != null) {
				valueField.setToolTipText(oldTooltip);
				oldTooltip = null;
			}
			// Fires only with unfocus triggering on, no Enter fire since the last focus gain, and
			// non-empty text, so an emptied field sends nothing.
			if (m_triggerChange && alreadyFired == false
					&& valueField.getText() != null && valueField.getText().length() > 0) {
				fireNewValueChangedEvent(new NewValueEvent(valueField, valueField.getText()));
			}
		}
	}

	public void setEditButtonVisible(boolean editButtonVisible) {
		if (editButton != null) {
			editButton.setVisible(editButtonVisible);
		}
	}
}
