package org.galvilio.clients.chart.cache;

import java.util.List;

import org.galvilio.shared.Identifiable;
import org.galvilio.shared.cache.CacheChunk;
import org.galvilio.shared.cache.CacheRequest;

/**
 * A chunk kept by the client's {@link Cache}: locked while a request is being served from it, and
 * stamped with the time it was last filled from the server, so the least recently updated chunks
 * are dropped first.
 */
public class InternalCacheChunk extends CacheChunk {

	public static final long serialVersionUID = 1L;

	/**
	 * Starts unlocked. This class only stores the flag; whoever locks a chunk must unlock it.
	 */
	private boolean locked = false;
	/**
	 * Zero until first stamped, so a chunk never filled from the server counts as the least
	 * recently updated.
	 */
	private long lastUpdate = 0;

	public InternalCacheChunk(CacheRequest request, List<Identifiable> data) {
		super(request, data);
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * @return the time of the last update from the server, in milliseconds
	 */
	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
}
