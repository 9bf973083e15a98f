/*
 * Tests RecordsManager through its lock protocol. Each test acquires a lock id, passes it to every
 * store, retrieve or delete call, and then releases it. A release can itself fail when the
 * database refuses pending changes. The database is reset once for the whole class, so tests share
 * rows. Each test therefore works with its own user ids or username.
 */
package org.galvilio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.jdo.JDOException;

import org.galvilio.security.UsernamePassword;
import org.galvilio.shared.ChartAnnotation;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Persistable;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsManagerTest {

	private RecordsManager manager;

	@BeforeClass
	public static void resetDatabase() throws Exception {
		// Runs once per class, not per test, so rows stored by one test stay visible to the tests
		// after it.
		TestDatabase.reset();
	}

	/**
	 * A manager per test, so a test that fails holding the lock does not block the next.
	 */
	@Before
	public void setUp() {
		manager = new RecordsManager();
	}

	@Test
	public void refusesAWrongOrReleasedLockID() throws Exception {
		int lockID = manager.acquireLock("test");
		try {
			// lockID + 1 is never the id just handed out, so store must refuse it.
			manager.store(lockID + 1, new ChartAnnotation(1, 0, "refused"));
			fail("a wrong lock id was accepted");
		} catch (InvalidLockIDException expected) {
		}
		manager.releaseLock(lockID);
		try {
			// After release, even a read with the old id is refused.
			manager.retrieveAll(lockID, ChartAnnotation.class, null, null, null, -1, -1, null);
			fail("a released lock id was accepted");
		} catch (InvalidLockIDException expected) {
		}
	}

	@Test
	public void filtersOrdersRangesAndDeletes() throws Exception {
		int lockID = manager.acquireLock("test");
		ArrayList<Persistable> notes = new ArrayList<Persistable>();
		for (int i = 1; i <= 5; i++) {
			// Five notes for user 77 with timestamps 1000 to 5000, plus one note for user 78 that
			// the userId filter must leave out.
			notes.add(new ChartAnnotation(77, i * 1000L, "note " + i));
		}
		notes.add(new ChartAnnotation(78, 9000L, "other user"));
		manager.storeAll(lockID, notes);

		// Descending order gives notes 5, 4, 3, 2, 1. The range 1 to 3 keeps indexes 1 and 2,
		// which are note 4 and note 3, so it starts inclusive and ends exclusive.
		ArrayList<ChartAnnotation> page = manager.retrieveAll(lockID, ChartAnnotation.class, "userId == u", null,
				"timestamp descending", 1, 3, "int u", 77);
		assertEquals(2, page.size());
		assertEquals("note 4", page.get(0).getMessage());
		assertEquals("note 3", page.get(1).getMessage());

		// retrieve returns a single object: the first under this ordering, which is the latest
		// timestamp.
		ChartAnnotation latest = (ChartAnnotation) manager.retrieve(lockID, ChartAnnotation.class, "userId == u", null,
				"timestamp descending", "int u", 77);
		assertEquals("note 5", latest.getMessage());
		manager.delete(lockID, latest);
		// Deleting note 5 leaves four notes for user 77. Passing -1, -1 means no range limit.
		assertEquals(4, manager.retrieveAll(lockID, ChartAnnotation.class, "userId == u", null, null, -1, -1, "int u", 77).size());
		manager.releaseLock(lockID);
	}

	@Test
	public void aFailingQueryGivesAnEmptyListOrNull() throws Exception {
		int lockID = manager.acquireLock("test");
		// The same bad filter gives an empty list from the typed overload but null from the
		// query-string overload.
		assertTrue(manager.retrieveAll(lockID, ChartAnnotation.class, "noSuchField == 1", null, null, -1, -1, null).isEmpty());
		assertNull(manager.retrieveAll(lockID, "SELECT FROM org.galvilio.shared.ChartAnnotation WHERE noSuchField == 1"));
		manager.releaseLock(lockID);
	}

	@Test
	public void aChangeTheDatabaseRefusesFailsTheReleaseAndIsNotStored() throws Exception {
		int lockID = manager.acquireLock("test");
		manager.store(lockID, new ChartAnnotation(88, 1000L, "short"));
		manager.releaseLock(lockID);

		// a note longer than its column, refused at the commit
		lockID = manager.acquireLock("test");
		((ChartAnnotation) manager.retrieve(lockID, ChartAnnotation.class, "userId == 88", null, null, null)).setMessage("x".repeat(300));
		try {
			manager.releaseLock(lockID);
			fail("a refused change was taken as stored");
		} catch (JDOException expected) {
		}

		lockID = manager.acquireLock("test");
		// The refused commit left the earlier value in place.
		assertEquals("short", ((ChartAnnotation) manager.retrieve(lockID, ChartAnnotation.class, "userId == 88", null, null, null)).getMessage());
		manager.releaseLock(lockID);
	}

	@Test
	public void objectsStayUsableAfterReleaseLock() throws Exception {
		int lockID = manager.acquireLock("test");
		Patient p = new Patient("Usable", "Patient");
		p.setUsernamePassword(new UsernamePassword("usable", "h".toCharArray()));
		manager.store(lockID, p);
		manager.releaseLock(lockID);

		lockID = manager.acquireLock("test");
		// The UsernamePassword is looked up first so that it can be passed as a query parameter.
		// The import string lets the filter name its type.
		UsernamePassword up = (UsernamePassword) manager.retrieve(lockID, UsernamePassword.class, "username == n", null, null,
				"String n", "usable");
		Patient read = (Patient) manager.retrieve(lockID, Patient.class, "usernamePassword == theUP",
				"import org.galvilio.security.UsernamePassword", null, "UsernamePassword theUP", up);
		manager.releaseLock(lockID);

		// A serialization round trip after release shows the object read under the lock still
		// carries its name, password and id.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(read);
		Patient copy = (Patient) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("Usable Patient", copy.getName());
		assertEquals("h", copy.getUsernamePassword().getPassword());
		assertEquals(p.getId(), copy.getId());
	}
}
