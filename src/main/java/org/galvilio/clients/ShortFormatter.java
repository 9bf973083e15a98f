/*
 * A Swing `NumberFormatter` for whole numbers within short range. It formats with pattern `0`, so
 * there are no decimals and no grouping. `setAllowsInvalid(false)` rejects edits that fail to
 * parse or fall outside the bounds.
 */
package org.galvilio.clients;

import java.text.DecimalFormat;

import javax.swing.text.NumberFormatter;

public class ShortFormatter extends NumberFormatter {
	private static final long serialVersionUID = 1L;

	public ShortFormatter() {
		super(new DecimalFormat("0"));
		setAllowsInvalid(false);
		setOverwriteMode(false);
	    setMinimum(Short.MIN_VALUE);
	    setMaximum(Short.MAX_VALUE);
	}

	public ShortFormatter(short min, short max) {
		this();
	    setMaximum(max);
	    setMinimum(min);
	}
}
