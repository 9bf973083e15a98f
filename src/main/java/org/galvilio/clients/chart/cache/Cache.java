/*
 * Serves chart data requests on a background worker thread. Callers add CacheRequests with
 * request(), and run() takes them one at a time under the queue's monitor. For between-inclusive
 * requests, processRequest locks the cached chunks whose object type, time range and parameters
 * match, refreshes them from the server, fetches only the uncovered time spans, and passes the
 * merged data to the request's callback. Server fetches are made synchronous: the worker waits on
 * a latch that the response listener releases, and the reply is handed over through the shared
 * tmpCache list. After each request, garbageCollection evicts the least recently updated chunks
 * once the total item count passes a limit.
 */
package org.galvilio.clients.chart.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.galvilio.clients.ClientSession;
import org.galvilio.clients.ClientSettings;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.cache.CacheChunk;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.CacheResponseListener;
import org.galvilio.shared.cache.InvalidTimeSpanException;
import org.galvilio.shared.cache.RequestType;

public class Cache extends Thread {
	private static final Logger logger = Logger.getLogger(Cache.class);

	/**
	 * Chunks held in memory. This list is read and changed only from the worker loop's call path,
	 * so it is not synchronized.
	 */
	private LinkedList<InternalCacheChunk> cache = new LinkedList<InternalCacheChunk>();
	/**
	 * Pending requests in arrival order. The list is also the monitor that request() and run() use
	 * for notify and wait.
	 */
	private LinkedList<CacheRequest> queue = new LinkedList<CacheRequest>();
	private ClientSession session;
	/**
	 * Hand-over slot between the response listener and getChunkFromServer. It holds at most the
	 * one reply being waited for and is cleared after it is read.
	 */
	private List<CacheChunk> tmpCache = new ArrayList<CacheChunk>();

	/**
	 * Limits are counted in data items, not in chunks.
	 */
	private static final int maxDataItems = 1000;
	/**
	 * Eviction removes whole chunks until at least this many items are gone, so it can remove
	 * more. For example, oldest chunks of 150 and 120 items remove 270 items.
	 */
	private static final int numToRemove = 200;
	
	public Cache(ClientSession session) {
		this.session = session;
		if (ClientSettings.CACHE_BUFFER > 0) {
		
		}
		logger.debug("Initializing cache.");
		// Starts the worker, which runs run() on this object.
		new Thread(this).start();
	}
	
	/**
	 * Appends the request under the queue lock and wakes the waiting worker. processRequest also
	 * calls this to push a deferred request to the back of the queue.
	 */
	public void request(CacheRequest request) {
		logger.debug("Received cache request. Adding to queue.");
		synchronized (queue) {
			queue.addLast(request);
			logger.debug("Queue size: " + queue.size());
			queue.notify();
		}
	}
	
	public void run() {
		CacheRequest request = null;
		while (true) {
			synchronized (queue) {
				// The loop re-checks emptiness after every wake-up. An interruption is logged and
				// the worker goes back to waiting.
				while (queue.isEmpty()) {
					try {
						logger.debug("Waiting for cache requests.");
						queue.wait();
					} catch (InterruptedException e) {
						logger.error("Ignored InterruptedException", e);
					}
				}
				logger.debug("Processing cache request.");
				// Only the dequeue is done under the lock, so producers are not blocked while the
				// slow server fetches run.
				request = queue.removeFirst();
			}			
			processRequest(request);
			garbageCollection();
		}
	}
	
	private void processRequest(CacheRequest request) {
		List<InternalCacheChunk> selectedChunks = new ArrayList<InternalCacheChunk>();

		logger.debug("Cache request: " + request);
		
		// Only between-inclusive requests are answered from the cache. Every other type falls
		// through to a full server fetch that is not stored.
		if (request.getRequestType() == RequestType.BETWEEN_INCLUSIVE) {
			for (InternalCacheChunk chunk : cache) {
				if (chunk.getRequest().getObjectType() != request.getObjectType()) {
					logger.trace("Internal Chunk Rejected: Object Types do not match");
					logger.trace("Rejected chunk: " + chunk.getRequest());
					continue;
				}

				if (!chunk.intersects(request)) {
					logger.trace("Internal Chunk Rejected: No intersect");
					logger.trace("Rejected chunk: " + chunk.getRequest());
					continue;
				}

				if (!chunk.getRequest().parametersMatch(request)) {
					logger.trace("Internal Chunk Rejected: Parameters do not match");
					logger.trace("Rejected chunk: " + chunk.getRequest());
					continue;
				}

				// Another request holds this chunk. The locks taken so far are released, and the
				// request is requeued behind any waiting requests instead of blocking the worker.
				if (chunk.isLocked()) {
					logger.debug("Required chunk locked. Request deferred.");
					logger.debug("Deferred cache request: " + request.toString());
					logger.debug("Locked chunk: " + chunk.getRequest().toString());

					// Release what was locked so far and requeue the request
					for (InternalCacheChunk tmpChunk: selectedChunks) {
						tmpChunk.setLocked(false);
					}
					
					request(request);
					return;
				} else {
					logger.trace("Matching chunk found: " + chunk.getRequest());
					chunk.setLocked(true);
					selectedChunks.add(chunk);
				}
			}
		}
		
		// No usable chunk was found, so the whole range is fetched. After delivery, the callback
		// is cleared on the chunk's request, which the cached copy made by addChunk shares.
		if (selectedChunks.size() < 1) {
			logger.debug("No matching chunks found. Requesting entire data set from server.");
			CacheChunk chunk = getChunkFromServer(request);
			if (request.getRequestType() == RequestType.BETWEEN_INCLUSIVE) {
				addChunk(chunk);
			}
			request.getCallback().handleCacheResponse(chunk);
			chunk.getRequest().setCallback(null);
			return;
		}
		
		logger.trace("Requesting updates for selectedChunks");
		// Cached chunks are refreshed before use, so the response reflects server-side changes.
		for (InternalCacheChunk chunk : selectedChunks) {
			updateChunkFromServer(chunk);
		}
		
		logger.trace("Requesting missing data");
		List<CacheChunk> missingRequests = new ArrayList<CacheChunk>();
		// Each uncovered span becomes its own between-inclusive request with the same object type,
		// patient and parameters. The result is cached for later requests.
		List<TimeSpan> missingTimeSpans = getMissingTimes(request, selectedChunks);
		for (TimeSpan span : missingTimeSpans) {
			logger.trace("Requesting data for missing time span: " + span);
			CacheRequest tmpRequest = null;
			try {
				tmpRequest = new CacheRequest(request.getObjectType(), request.getPatientId(), 
						RequestType.BETWEEN_INCLUSIVE, span.getStartDT(), span.getEndDT(), null);
				tmpRequest.cloneParameters(request);
			} catch (InvalidTimeSpanException e) {
				logger.error("Unexpected InvalidTimeSpanException", e);
			}
			CacheChunk chunk = getChunkFromServer(tmpRequest);
			addChunk(chunk);
			missingRequests.add(chunk);
		}
		
		// Data from cached chunks comes first, then data from the new fetches. Items are not
		// deduplicated across chunks.
		List<Identifiable> data = new ArrayList<Identifiable>();
		for (InternalCacheChunk chunk : selectedChunks) {
			data.addAll(chunk.getData());
		}
		for (CacheChunk chunk : missingRequests) {
			data.addAll(chunk.getData());
		}
		
		CacheChunk responseChunk = new CacheChunk(request, data);
		// Locks are released before the callback, so a slow listener does not delay deferred
		// requests.
		for (InternalCacheChunk chunk : selectedChunks) {
			chunk.setLocked(false);
		}
		
		request.getCallback().handleCacheResponse(responseChunk);
	}
	
	// Returns the parts of the requested time range not covered by the given chunks
	private List<TimeSpan> getMissingTimes(CacheRequest request, List<InternalCacheChunk> chunks) {
		TimeSpan rtimes = new TimeSpan(request.getStartDT(), request.getEndDT());
		List<TimeSpan> missingTimes = new ArrayList<TimeSpan>();
		missingTimes.add(rtimes);
		// Each chunk trims every span left by the previous chunks. Example: request 0..100 with
		// chunk 20..40 splits into 0..19 and 41..100. A second chunk 90..120 leaves 0..19 alone
		// and trims 41..100 to 41..89.
		for (InternalCacheChunk chunk : chunks) {
			List<TimeSpan> tmpMissingTimes = new ArrayList<TimeSpan>();
			for (TimeSpan timeSpan : missingTimes) {
				if (!timeSpan.intersects(chunk)) {
					tmpMissingTimes.add(timeSpan);
					continue;
				}
				CacheRequest request_i = chunk.getRequest();
				
				// The span lies fully inside the chunk, so it is dropped.
				if (request_i.getStartDT() <= timeSpan.getStartDT() && 
						request_i.getEndDT() >= timeSpan.getEndDT()) {
					logger.trace("Chunk timespan covers entire timespan");
					continue;
				} else if (timeSpan.getStartDT() < request_i.getStartDT() && timeSpan.getEndDT() <= request_i.getEndDT()) {
					logger.debug("getMissingTimes: Match at one end");
					logger.debug("getMissingTimes: timespan: " + timeSpan);
					logger.debug("getMissingTimes: request: " + request_i);
					timeSpan.setEndDT(request_i.getStartDT() - 1);
					tmpMissingTimes.add(timeSpan);
					continue;
				} else if (timeSpan.getStartDT() >= request_i.getStartDT() && timeSpan.getEndDT() > request_i.getEndDT()) {
					logger.debug("getMissingTimes: Match at other end");
					logger.debug("getMissingTimes: timespan: " + timeSpan);
					logger.debug("getMissingTimes: request: " + request_i);
					timeSpan.setStartDT(request_i.getEndDT() + 1);
					tmpMissingTimes.add(timeSpan);
					continue;
				}
				
				// Chunk lies inside the time span: split it into the parts before and after
				long origEndDT = timeSpan.getEndDT();
				timeSpan.setEndDT(request_i.getStartDT() - 1);
				tmpMissingTimes.add(timeSpan);
				tmpMissingTimes.add(new TimeSpan(request_i.getEndDT() + 1, origEndDT));
			}
			missingTimes = tmpMissingTimes;
		}
		
		return missingTimes;
	}
	
	/**
	 * Re-fetches the chunk's own request. An empty reply leaves the chunk untouched, including its
	 * lastUpdate.
	 */
	private void updateChunkFromServer(InternalCacheChunk chunk) {
		CacheChunk freshChunk = getChunkFromServer(chunk.getRequest());
		if (freshChunk.getData().size() < 1) {
			return;
		}
		// Starts from the old items. Each fresh item removes any old item with the same id and is
		// then appended, so old items missing from the reply stay in place.
		List<Identifiable> freshData = new ArrayList<Identifiable>(chunk.getData());
		for (Identifiable newChunkItem : freshChunk.getData()) {
			for (Identifiable oldChunkItem : chunk.getData()) {
				if (oldChunkItem.getId() == newChunkItem.getId()) {
					freshData.remove(oldChunkItem);
				}
			}
			freshData.add(newChunkItem);
		}
		
		// The server's lastModified is copied in, and lastUpdate is stamped, which
		// garbageCollection sorts by.
		chunk.getRequest().setLastModified(freshChunk.getRequest().getLastModified());
		chunk.setLastUpdate(System.currentTimeMillis());
		chunk.setData(freshData);
	}
	
	/**
	 * Blocks the worker thread until the listener counts the latch down. Returns null only for a
	 * null request.
	 */
	private CacheChunk getChunkFromServer(final CacheRequest request) {
		if (request == null) {
			logger.error("getChunkFromServer: Request was null! Aborting.");
			return null;
		}
		final CountDownLatch latch = new CountDownLatch(1);
		// The server receives a sanitized clone, not the caller's request object.
		CacheRequest sanitizedRequest = request.cloneSantitized();
		logger.debug("Sanitized request: " + sanitizedRequest);
		session.sendCacheRequest(
				sanitizedRequest,
				new CacheResponseListener() {
					public void handleCacheResponse(CacheChunk chunk) {
						if (chunk == null) {
							logger.error("Received a null CacheChunk!");
							latch.countDown();
							return;
						}
						logger.debug("Received CacheChunk: " + chunk);
						logger.debug("Received chunk has lastModifed value: " + chunk.getRequest().getLastModified());
						// The reply's request gets the original caller's callback, so the returned
						// chunk carries it.
						chunk.getRequest().setCallback(request.getCallback());
						tmpCache.add(chunk);
						latch.countDown();							}
				}
		);
		
		logger.debug("Waiting for Cache Response from server");
		try {
			latch.await();
		} catch (InterruptedException e) {
			logger.debug("Ignoring InterruptedException", e);
		}
		// If the listener received null, nothing was added to the list and an empty chunk for the
		// request is returned instead.
		CacheChunk chunk = tmpCache.isEmpty() ? new CacheChunk(request, new ArrayList<Identifiable>()) : tmpCache.get(0);
		logger.debug("Received chunk has last modified value: " + chunk.getRequest().getLastModified());
		// The slot is cleared so the next fetch starts empty.
		tmpCache.clear();
		return chunk;
	}
	
	private void addChunk(CacheChunk chunk) {
		// The chunk is added as a separate entry with the current time. Overlapping chunks are not
		// merged.
		InternalCacheChunk tmpChunk = new InternalCacheChunk(chunk.getRequest(), chunk.getData());
		tmpChunk.setLastUpdate(System.currentTimeMillis());
		cache.add(tmpChunk);
		return;
	}
	
	private void garbageCollection() {
		Runtime runtime = Runtime.getRuntime();
		logger.debug("Memory stats: " +
				"free: " + runtime.freeMemory() / 1024 / 1024 + " M" + 
				" :: " +
				"total: " + runtime.totalMemory() / 1024 / 1024 + " M" +
				" :: " + 
				"max: " + runtime.maxMemory() / 1024 / 1024 + " M");		
		// This value is used only in the trace message below.
		long freeMem = runtime.maxMemory() - runtime.totalMemory();
		freeMem = freeMem / 1024 / 1024;

		int totalItems = 0;

		for (InternalCacheChunk chunk : cache) {
			totalItems = totalItems + chunk.getData().size();	
		}

		// Too many cached items: drop the least recently updated chunks
		if (totalItems > maxDataItems) {
			// Sorting ascending by lastUpdate puts the oldest chunks at the front.
			Collections.sort(cache, new Comparator<InternalCacheChunk>() {
				public int compare(InternalCacheChunk o1, InternalCacheChunk o2) {
					if (o1.getLastUpdate() > o2.getLastUpdate()) 
						return 1;
					else if (o1.getLastUpdate() < o2.getLastUpdate())
						return -1;
					else
						return 0;
				}
			});

			int removed = 0;
			while (removed < numToRemove) {
				InternalCacheChunk chunk = cache.getFirst();
				removed = removed + chunk.getData().size();
				cache.removeFirst();
			}	
		}
		
		logger.trace("Garbage Collector: Stage 2 GC completed. Free memory: " + freeMem + "M");
	}
}
