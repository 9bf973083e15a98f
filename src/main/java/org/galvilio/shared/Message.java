/*
 * Serializable pairing of a Protocol command with a variable-length argument list, whose arguments
 * are read by index and printed after the command, skipping nulls.
 */
package org.galvilio.shared;

import java.io.Serializable;

public class Message implements Serializable {

	private static final long serialVersionUID = 9108742913460558352L;
	private Protocol command;
	private Object[] args;

	public Message(Protocol command, Object... args) {
		this.command = command;
		this.args = args;
	}

	public Protocol getCommand() {
		return command;
	}

	public Object[] getArgs() {
		return args;
	}

	public int getArgsLength() {
		return args.length;
	}

	public Object getArg(int i) throws IllegalArgumentException {
		// Only indexes past the end are rejected here; a negative index reaches the array access
		// and fails there instead.
		if (i >= args.length) {
			throw new IllegalArgumentException("Invalid argument index: " + i);
		}
		return args[i];
	}

	public String toString() {
		String s = command + " ";

		for (Object o : args) {
			if (o != null) {
				s += o.toString() + " ";
			}
		}

		return s;
	}
}
