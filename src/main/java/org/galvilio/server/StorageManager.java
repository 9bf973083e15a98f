/*
 * Gives locked access to storage: a caller gets an ID from acquireLock, passes it to each store or
 * retrieve call and to releaseLock, and a wrong ID raises InvalidLockIDException.
 */
package org.galvilio.server;

import java.util.ArrayList;

import org.galvilio.shared.Persistable;

public interface StorageManager {

  int acquireLock(String locker);

  void releaseLock(int lockID) throws InvalidLockIDException;

  void store(int lockID, Persistable aPersistable) throws InvalidLockIDException;

  void storeAll(int lockID, ArrayList<Persistable> aList) throws InvalidLockIDException;

  ArrayList<Persistable> retrieveAll(int lockID, String filter) throws InvalidLockIDException;

}
