package org.galvilio.shared.cache;

/**
 * Allows for the back end to transmit the response back to the calling
 * object via an interface as opposed to purely asychronously.
 *
 */
public interface CacheResponseListener {
	/**
	 * Called with a chunk whose data may be null.
	 */
	public void handleCacheResponse( CacheChunk chunk );

}
