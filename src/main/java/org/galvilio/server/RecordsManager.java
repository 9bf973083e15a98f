/*
 * Gives single-holder, transactional access to a JDO store. acquireLock takes the only permit of a
 * fair semaphore, opens a PersistenceManager, begins its transaction and returns a numbered lock
 * ID. Each store, retrieve and delete call must pass that ID and runs inside that transaction.
 * releaseLock commits, or rolls back on failure, then closes the manager and frees the permit. The
 * factory is static and shared by all instances, but each instance has its own semaphore, so the
 * lock only serializes callers of the same instance.
 */
package org.galvilio.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Semaphore;

import javax.jdo.Extent;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;

import org.apache.log4j.Logger;
import org.galvilio.shared.Persistable;

@SuppressWarnings("unchecked")

public class RecordsManager
    implements StorageManager {

  private static final Logger logger = Logger.getLogger(RecordsManager.class);
  /**
   * Created by the first constructor that finds it null, using Settings.JPOX_PROPERTIES_PATH as it
   * stands at that moment, so readConfig has to run before the first instance is built.
   */
  private static PersistenceManagerFactory pmf;

  /**
   * pm and tx refer to the open manager and transaction only between acquireLock and releaseLock.
   */
  private PersistenceManager pm;
  private Semaphore lock = null;
  private String m_locker = null;
  /**
   * Holds the current holder's ID, or UNLOCKED when nobody holds the lock.
   */
  private int m_lockID = -1;
  private int nextLockID = 0;

  public static final int UNLOCKED = -1;

  private Transaction tx = null;

  public RecordsManager() {
    logger.debug("CREATING RECORDSMANAGER");
    // One permit means one holder at a time; fairness hands the lock to waiting threads in arrival
    // order.
    lock = new Semaphore(1, true);

    if (pmf == null) {
      pmf = JDOHelper.getPersistenceManagerFactory(new File(Settings.JPOX_PROPERTIES_PATH));
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.galvilio.server.StorageManager#acquireLock(java.lang.String)
   */
  @Override
  public int acquireLock(String locker) {
    try {
      logger.debug("Acquiring RecordsManager " + toString() + " lock for " + locker + "...");
      // Read before waiting on the semaphore, only to log who holds the lock now.
      if (m_locker != null) {
        logger.debug("...locked by lock " + m_lockID + ": " + m_locker);
      }
      lock.acquire();
      m_locker = locker;
      // IDs are handed out in sequence, so the first holder gets 0 and the next gets 1; an ID kept
      // from an earlier holding then fails checkLockID.
      m_lockID = nextLockID;
      nextLockID++;

      logger.debug("...RecordsManager " + toString() + " lock " + m_lockID + " acquired for "
        + locker);
      pm = pmf.getPersistenceManager();
      logger.trace("  Got PersistenceManager");
      tx = pm.currentTransaction();
      logger.trace("  Got Transaction");
      // If begin fails, the error is only logged: the permit stays taken and the ID is still
      // returned, so the caller must still call releaseLock.
      try {
        tx.begin();
      } catch (Exception e) {
        logger.error(e);
        if (tx.isActive()) {
          tx.rollback();
        }
      }
      logger.trace("  Transaction begun");
    } catch (InterruptedException e) {
      // If interrupted while waiting, no permit is taken and UNLOCKED is returned.
      logger.error(e);
      Thread.currentThread().interrupt();
      return UNLOCKED;
    }

    return m_lockID;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.galvilio.server.StorageManager#releaseLock(int)
   */
  @Override
  public void releaseLock(int lockID) throws InvalidLockIDException {
    // The check runs first, so a wrong ID leaves the transaction, the manager and the permit
    // untouched.
    checkLockID(lockID);

    logger.debug("Releasing RecordsManager " + toString() + " lock " + lockID + " for "
      + m_locker);

    RuntimeException failure = null;
    try {
      // A failed commit is rolled back, so the holder's changes since acquireLock are lost; the
      // lock is still released, and the failure is then thrown to the holder.
      tx.commit();
    } catch (RuntimeException e) {
      logger.error("Unhandled Exception. Rolling back transaction.", e);
      if (tx.isActive()) {
        tx.rollback();
      }
      failure = e;
    }

    // Runs after either a commit or a rollback; the fields are then cleared before the permit is
    // released, so the next holder starts from UNLOCKED.
    pm.flush();
    pm.close();
    m_locker = null;
    m_lockID = UNLOCKED;
    lock.release();
    if (failure != null) {
      throw failure;
    }
  }

  private void checkLockID(int lockID) throws InvalidLockIDException {
    // After holder 0 releases, m_lockID is UNLOCKED, so a later call that passes 0 throws here.
    if (lockID != m_lockID) {
      throw new InvalidLockIDException("Lock ID doesn't match (" + lockID + "!=" + m_lockID + ")");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.galvilio.server.StorageManager#store(int,
   * org.galvilio.shared.Persistable)
   */
  @Override
  public void store(int lockID, Persistable aPersistable) throws InvalidLockIDException {

    checkLockID(lockID);

    logger.info("Persisting data: " + aPersistable.toString());
    
    // The object joins the open transaction and is written when releaseLock commits.
    pm.makePersistent(aPersistable);
    
    
    logger.info("Data has been persisted");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.galvilio.server.StorageManager#storeAll(int,
   * java.util.ArrayList)
   */
  @Override
  public void storeAll(int lockID, ArrayList<Persistable> aList) throws InvalidLockIDException {
    // A null or empty list is only logged, and in that case the lock ID is not checked.
    if (aList != null && aList.size() > 0) {
      checkLockID(lockID);

      logger.info("Persisting data: " + aList.size() + " objects");
      pm.makePersistentAll(aList);
      logger.info("Data has been persisted");
    } else {
      logger.warn("Nothing to store!");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.galvilio.server.StorageManager#retrieveAll(int,
   * java.lang.String)
   */
  @Override
  @Deprecated
  public ArrayList<Persistable> retrieveAll(int lockID, String filter) throws InvalidLockIDException {
    // The string is passed to newQuery as a whole query, and pm is used before the private
    // overload checks the ID.
    return retrieveAll(lockID, pm.newQuery(filter));
  }

  private ArrayList<Persistable> retrieveAll(int lockID, Query query) throws InvalidLockIDException {
    checkLockID(lockID);
    ArrayList<Persistable> result = null;

    try {
      // Any failure is logged and swallowed, so this path returns null instead of a list.
      result = new ArrayList<Persistable>((Collection) query.execute());
    } catch (Exception e) {
      logger.error("Caught unhandled exception. Ignoring gracefully.", e);
    }
    return result;
  }

  /**
   * Asks for the range 0 to 1, so at most one row comes back; returns null when there is no match
   * or the query failed.
   */
  public Persistable retrieve(int lockID, Class c, String filter, String imports, String ordering, String parameterDeclaration,
      Object... args) throws InvalidLockIDException {
    ArrayList<Persistable> singletonList = this.retrieveAll(lockID, c, filter, imports, ordering, 0, 1, parameterDeclaration, args);

    if (singletonList != null && singletonList.size() == 1) {
      return singletonList.get(0);
    }

    return null;
  }

  public ArrayList retrieveAll(int lockID, Class c, String filter, String imports, String ordering, long from, long to,
      String parameterDeclaration, Object... args) throws InvalidLockIDException {
    checkLockID(lockID);
    ArrayList<Persistable> result = new ArrayList<Persistable>();

    try {
      // Fetch depth and any fetch groups added below are set on the manager's fetch plan, so they
      // stay in effect for later calls until releaseLock closes the manager.
      pm.getFetchPlan().setMaxFetchDepth(1);
      
      Extent extent = pm.getExtent(c, true);
      Query query = pm.newQuery(extent, filter);
      if (filter != null) {
        query.setFilter(filter);
      }
      if (parameterDeclaration != null) {
        query.declareParameters(parameterDeclaration);
      }
      if (imports != null) {
        query.declareImports(imports);
      }
      if (ordering != null) {
        query.setOrdering(ordering);
      }
      // Passing -1 for either bound leaves the range unset; JDO ranges exclude the upper end, so 0
      // and 1 select only the first result.
      if (from != -1 && to != -1) {
        query.setRange(from, to);
      }

      // Some classes need an extra fetch group so their related fields are loaded
      if (c.getSimpleName().equals("BloodGlucoseProfile")) {
        logger.debug("Adding profileReadings fetch group to fetch plan for BloodGlucoseProfile");
        pm.getFetchPlan().addGroup("profileReadings");
      } else if (c.getSimpleName().equals("Patient")) {
        logger.debug("Adding patientFields fetch group to fetch plan for Patient");
        pm.getFetchPlan().addGroup("patientFields");
      } else if (c.getSimpleName().equals("PatientMessage")) {
        logger.debug("Adding messageRecipients fetch group to fetch plan for PatientMessage");
        pm.getFetchPlan().addGroup("messageRecipients");
      }

      // With args null the query is never run and the empty list is returned; a call that passes
      // no varargs sends an empty array and takes the parameterless branch.
      if (args != null && args.length > 0) {
        Collection results = (Collection) query.executeWithArray(args);
        if (results != null) {
          result = new ArrayList<Persistable>(results);
        }
      } else if (args != null) {
        Collection results = (Collection) query.execute();
        if (results != null) {
          result = new ArrayList<Persistable>(results);
        }

      }
    } catch (Exception e) {
      logger.error("Caught unhandled exception.", e);
      logger.error("filter: " + filter);
      logger.error("RecordsManager lock is held by: " + m_locker);
    }

    return result;
  }

  public void delete(int lockID, Persistable aPersistable) throws InvalidLockIDException {

    checkLockID(lockID);

    logger.info("Deleting object: " + aPersistable.toString());
    // The deletion becomes permanent only when releaseLock commits.
    pm.deletePersistent(aPersistable);
    logger.info("Object has been deleted");
  }

  public void deleteAll(int lockID, ArrayList<Persistable> aList) throws InvalidLockIDException {

    checkLockID(lockID);

    logger.info("Deleting objects: " + aList.toString());
    pm.deletePersistentAll(aList);
    logger.info("Objects have been deleted");
  }

  public synchronized void flushCache() {
  }

  @SuppressWarnings("unused")
  private Query newQuery(Class c, String filter) {
    return pm.newQuery(c, filter);
  }


}
