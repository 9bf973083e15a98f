/*
 * Unchecked exception carrying only a message; both CacheRequest constructors throw it when both
 * dates are set and start exceeds end.
 */
package org.galvilio.shared.cache;

import org.apache.log4j.Logger;

public class InvalidTimeSpanException extends RuntimeException {

	private static final Logger logger = Logger.getLogger(InvalidTimeSpanException.class);
	public static final long serialVersionUID = 1L;

	public InvalidTimeSpanException( String s ) {
		super(s);
	}

}
