package org.galvilio.shared.cache;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.Persistable;

/**
 * A CacheChunk represents both a {@link CacheRequest} and its associated result
 *
 */
public class CacheChunk implements Persistable, Serializable {

	public static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(CacheChunk.class);

	private CacheRequest request;
	/**
	 * May stay null; callers of getData must allow for that.
	 */
	private List<Identifiable> data = null;

	/**
	 * Constructor requires a {@link CacheRequest} object and the associated
	 * dataset from the cache.
	 */
	public CacheChunk(CacheRequest request, List<Identifiable> data) {
		this.request = request;
		this.data = data;
	}

	/**
	 * Returns a list of the contained {@link Identifiable} objects. Can be null
	 */
	public List<Identifiable> getData() {
		return data;
	}

	/**
	 * Sets the objects associated with this chunk
	 */
	public void setData(List<Identifiable> data) {
		this.data = data;
	}

	/**
	 * Returns the associated {@link CacheRequest} that resulted in this
	 * {@link CacheChunk}
	 */
	public CacheRequest getRequest() {
		return request;
	}

	/**
	 * Returns true if this chunk of data can be used in fulfilling the provided
	 * {@link CacheRequest} request.
	 */
	public boolean intersects(CacheRequest request) {
		// Overlap test for closed ranges, so shared endpoints count: a chunk covering 10..20
		// serves a request for 20..30.
		switch (request.getRequestType()) {
		case BETWEEN_INCLUSIVE:
			return (getRequest().getStartDT() <= request.getEndDT() && getRequest()
					.getEndDT() >= request.getStartDT());

		// FIRST_BEFORE and FIRST_AFTER use only the request's start date; its end date plays no
		// part here.
		case FIRST_BEFORE:
			// the chunk must cover the point just before the start date
			return (getRequest().getEndDT() >= request.getStartDT() - 1 && getRequest()
					.getStartDT() <= request.getStartDT() - 1);

		// With a start of 100, this holds only if the chunk's range contains 101.
		case FIRST_AFTER:
			// the chunk must cover the point just after the start date
			return (getRequest().getEndDT() >= request.getStartDT() + 1 && getRequest()
					.getStartDT() <= request.getStartDT() + 1);
		// EARLIEST has no dates to test against, so it never matches a chunk.
		case EARLIEST:
			logger.error("Unsupported operation: Requested intersect check on request with type EARLIEST");
			return false;
		// Reached only if a new RequestType is added without a case here; such requests never
		// match.
		default:
			logger.error("Unknown RequestType.");
			return false;

		}
	}

	/**
	 * Replaces the {@link CacheRequest} object associated with the cache chunk.
	 */
	public void setRequest(CacheRequest request) {
		this.request = request;
	}

}
