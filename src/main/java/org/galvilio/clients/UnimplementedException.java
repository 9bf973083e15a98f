/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package org.galvilio.clients;

public class UnimplementedException extends Exception {
	public static final long serialVersionUID = 1L;
	
	public UnimplementedException(String msg) {
		super(msg);
	}

}
