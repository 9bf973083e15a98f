/*
 * Carries the text entered in a field, with that field as the event source.
 */
package org.galvilio.clients.gui;

import java.util.EventObject;

public class NewValueEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	
	private String value;
	
	public NewValueEvent(Object source, String value) {
		super(source);
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
}
