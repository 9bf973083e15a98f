package org.galvilio.shared.cache;

public enum RequestType {
	/**
	 * Use this for BETWEEN request types - between these two points.
	 */
	BETWEEN_INCLUSIVE,

	/**
	 * Use this to retrieve the closest result before the start date
	 */
	FIRST_BEFORE,

	/**
	 * Use this to retrieve the first result AFTER the designated start date
	 */
	FIRST_AFTER,


	/**
	 * Not supported by CacheChunk.intersects, which always returns false for it.
	 */
	EARLIEST
}
