/*
 * Stands in for the server behind a cache. Each cache request passed to sendCacheRequest is
 * recorded in asked and answered from the items in data. The answer goes to the listener on a new
 * thread, so it may arrive before the sender starts waiting. Tests fill data and read or clear
 * asked between requests. The protocol handlers do nothing, so incoming commands are ignored.
 */
package org.galvilio.clients.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.galvilio.clients.Client;
import org.galvilio.clients.ClientSession;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.Protocol;
import org.galvilio.shared.cache.CacheChunk;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.CacheResponseListener;
import org.galvilio.shared.cache.RequestType;

/**
 * A session whose server is a list: cache requests are answered from it (between two times, the
 * first before or after a time, the earliest) on another thread, as the server would, but at
 * once, often before the plotter waits for the answer. The requests it was sent are kept.
 */
public class TestSession extends ClientSession {

	/**
	 * Synchronized, so tests can add items while an answering call reads them. Iteration still
	 * needs the list's own lock, taken in sendCacheRequest.
	 */
	public final List<Identifiable> data = Collections.synchronizedList(new ArrayList<Identifiable>());
	/**
	 * The requests in the order they arrived. CacheTest turns them into "start..end" strings and
	 * then clears the list.
	 */
	public final List<CacheRequest> asked = Collections.synchronizedList(new ArrayList<CacheRequest>());

	public TestSession(Client client) {
		super("test", client, null, 0, null, null);
	}

	@Override
	public void sendCacheRequest(final CacheRequest request, final CacheResponseListener listener) {
		asked.add(request);
		RequestType type = request.getRequestType();
		// The filter keeps items of the requested type. BETWEEN_INCLUSIVE keeps start <= t <= end,
		// FIRST_BEFORE keeps t < start, FIRST_AFTER keeps t > start, and any other type keeps all
		// of them. For example, with items at 10, 50 and 150, FIRST_BEFORE with start 100 keeps 10
		// and 50.
		long start = request.getStartDT(), end = request.getEndDT();
		List<Identifiable> found = new ArrayList<Identifiable>();
		// Iterating a synchronized list requires holding its lock; without it, a concurrent add
		// could throw ConcurrentModificationException.
		synchronized (data) {
			for (Identifiable i : data) {
				long t = i.getTimestamp();
				if (request.getObjectType().isInstance(i) && (type == RequestType.BETWEEN_INCLUSIVE ? t >= start && t <= end
						: type == RequestType.FIRST_BEFORE ? t < start : type != RequestType.FIRST_AFTER || t > start)) {
					found.add(i);
				}
			}
		}
		// Sorting first makes the single pick below the nearest item. Other items of the same type
		// don't affect the answer.
		found.sort(Comparator.comparingLong(Identifiable::getTimestamp));
		// Single-item answers are cut to one. FIRST_BEFORE keeps the last item (50 in the example
		// above); every other type keeps the first. The subList view is copied into a new list
		// before the chunk holds it.
		if (type != RequestType.BETWEEN_INCLUSIVE && found.size() > 1) {
			found = new ArrayList<Identifiable>(type == RequestType.FIRST_BEFORE
				? found.subList(found.size() - 1, found.size()) : found.subList(0, 1));
		}
		final CacheChunk chunk = new CacheChunk(request, found);
		// The answer comes from a separate thread, as it would from the network.
		new Thread(() -> listener.handleCacheResponse(chunk)).start();
	}

	/**
	 * Protocol handlers are not needed by the chart and cache tests.
	 */
	protected void handleLoginOK(Protocol command, Object[] args) {}
	protected void handleLoginNOK(Protocol command, Object[] args) {}
	protected void handleData(Protocol command, Object[] args) {}
	protected void handleDataNewPatient(Protocol command, Object[] args) {}
	protected void handleMessage(Protocol command, Object[] args) {}
	protected void handleMessageAck(Protocol command, Object[] args) {}
	protected void handleMessages(Protocol command, Object[] args) {}
	protected void handleCallNotify(Protocol command, Object[] args) {}
	protected void handleCallStop(Protocol command, Object[] args) {}
	protected void handleCallShowChart(Protocol command, Object[] args) {}
}
