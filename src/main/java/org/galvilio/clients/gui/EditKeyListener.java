/*
 * Sends a text component's content to the GUIController as the value of one Fields entry, for the
 * user returned by getEditingUser, when Enter or Tab is released or when the component loses
 * focus. While the owning EditableComponent reports itself editable, gaining focus paints
 * EDITING_COLOR and selects all text, and losing focus restores NOT_EDITING_COLOR before sending.
 * The constructor registers only the focus listener, so key handling works only once a caller also
 * adds the instance as a key listener.
 */
package org.galvilio.clients.gui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.text.JTextComponent;

import org.galvilio.clients.EditableComponent;
import org.galvilio.clients.GUIController;
import org.galvilio.shared.fields.Fields;

public class EditKeyListener implements KeyListener, FocusListener {
	public static Color EDITING_COLOR = new Color(163, 231, 97);
	public static Color NOT_EDITING_COLOR = Color.WHITE;
	
	private GUIController controller;
	private JTextComponent component;
	private Fields field;
	private EditableComponent detailsPanel;

	public EditKeyListener(EditableComponent detailsPanel, GUIController controller, JTextComponent component, Fields field) {
		this.detailsPanel = detailsPanel;
		this.controller = controller;
		this.component = component;
		this.field = field;
	
		component.addFocusListener(this);
	}

	public void keyPressed(KeyEvent event) {
		
	}

	public void keyReleased(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_TAB) {
			controller.updateField(controller.getEditingUser(), field, component.getText());
		}
	}

	public void keyTyped(KeyEvent event) {
		
	}

	public void focusGained(FocusEvent event) {
		if (detailsPanel.isEditable()) {
			component.setBackground(EDITING_COLOR);
			component.setSelectionStart(0);
			component.setSelectionEnd(component.getText().length());
		}
	}

	public void focusLost(FocusEvent event) {
		if (detailsPanel.isEditable()) {
			component.setBackground(NOT_EDITING_COLOR);
			controller.updateField(controller.getEditingUser(), field, component.getText());
		}
	}
}
