/*
 * Callback receiving each NewValueEvent fired by a LockableTextField.
 */
package org.galvilio.clients.gui;

import java.util.EventListener;

public interface NewValueListener extends EventListener {
	public void newValue(NewValueEvent event);
}
