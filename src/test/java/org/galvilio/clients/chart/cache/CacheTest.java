/*
 * Drives a Cache over a TestSession and checks two things: which ranges it asks the server for,
 * and which items it returns. get blocks on a queue until the listener's chunk arrives. asked
 * drains the requests recorded since its last call. ids sorts identifiers so return order doesn't
 * matter. Each test starts from a fresh session and cache.
 */
package org.galvilio.clients.chart.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.galvilio.clients.chart.TestSession;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.cache.CacheChunk;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.RequestType;
import org.junit.Before;
import org.junit.Test;

/**
 * The client cache serves time ranges from the chunks it holds, refreshes them from the server,
 * and fetches (and keeps) only the parts of a range it does not hold.
 */
public class CacheTest {

	/**
	 * The smallest Identifiable possible. Giving the same id a different time models a record that
	 * changed on the server.
	 */
	private static class Item implements Identifiable {
		private final int id;
		private final long time;

		Item(int id, long time) {
			this.id = id;
			this.time = time;
		}

		public int getId() {
			return id;
		}

		public long getTimestamp() {
			return time;
		}
	}

	private TestSession server;
	private Cache cache;

	@Before
	public void setUp() {
		// Built with no client; only the session's cache requests are used here.
		server = new TestSession(null);
		cache = new Cache(server);
	}

	private List<Identifiable> get(long from, long to) throws Exception {
		BlockingQueue<CacheChunk> answer = new LinkedBlockingQueue<CacheChunk>();
		// answer::add is the listener, so the chunk is queued from whichever thread answers.
		cache.request(new CacheRequest(Item.class, 1, RequestType.BETWEEN_INCLUSIVE, from, to, answer::add));
		// poll gives null after 10 seconds without an answer. getData then throws, so the test
		// fails instead of hanging.
		return answer.poll(10, TimeUnit.SECONDS).getData();
	}

	/** The ranges the server was asked for since the last call. */
	private List<String> asked() {
		List<String> ranges = new ArrayList<String>();
		for (CacheRequest r : server.asked) {
			ranges.add(r.getStartDT() + ".." + r.getEndDT());
		}
		// Clearing the list makes each call report only the requests made since the previous one.
		server.asked.clear();
		return ranges;
	}

	private static List<Integer> ids(List<Identifiable> items) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Identifiable i : items) {
			ids.add(i.getId());
		}
		// Sorts in natural order, so list comparisons ignore the order of the answer.
		ids.sort(null);
		return ids;
	}

	@Test
	public void fetchesOnlyTheGapsAndRefreshesTheChunksItHolds() throws Exception {
		server.data.add(new Item(1, 10));
		server.data.add(new Item(2, 50));
		server.data.add(new Item(3, 150));
		assertEquals(List.of(1, 2), ids(get(0, 100)));
		assertEquals(List.of("0..100"), asked());
		assertEquals(List.of(1, 2, 3), ids(get(50, 200)));
		// 50..200 overlaps the held chunk 0..100. That chunk is asked for again as a refresh, and
		// only the gap 101..200 is new.
		assertEquals(List.of("0..100", "101..200"), asked());
		assertEquals(List.of(1, 2, 3), ids(get(0, 200)));
		// 0..200 is covered by the two held chunks, so both are refreshed and no new range is
		// fetched.
		assertEquals(List.of("0..100", "101..200"), asked());
	}

	@Test
	public void splitsARangeAroundAChunkInsideIt() throws Exception {
		server.data.add(new Item(1, 50));
		server.data.add(new Item(2, 90));
		get(40, 60);
		asked();
		assertEquals(List.of(1, 2), ids(get(0, 100)));
		// The held chunk 40..60 is refreshed first. The gaps then stop one short of its edges:
		// 0..39 and 61..100.
		assertEquals(List.of("40..60", "0..39", "61..100"), asked());
	}

	@Test
	public void aRefreshReplacesItemsWithTheSameId() throws Exception {
		server.data.add(new Item(1, 10));
		get(0, 100);
		Item changed = new Item(1, 20);
		// The changed item keeps id 1. assertSame checks that the refreshed answer holds this
		// instance and not the earlier item.
		server.data.set(0, changed);
		server.data.add(new Item(4, 30));
		List<Identifiable> items = get(0, 100);
		assertEquals(List.of(1, 4), ids(items));
		assertSame(changed, items.stream().filter(i -> i.getId() == 1).findFirst().get());
	}
}
