package org.galvilio.server;

/**
 * This class extends <tt>Exception</tt> and defines it as an exception which is thrown when the lock ID passed is incorrect.
 * 
 */
public class InvalidLockIDException
    extends Exception {
  /**
   * Thrown by RecordsManager when a caller passes a lock ID other than the one currently held.
   */
  private static final long serialVersionUID = 1L;

  public InvalidLockIDException() {
    super();
  }

  public InvalidLockIDException(String s) {
    super(s);
  }

  public InvalidLockIDException(Throwable e) {
    super(e);
  }

  public InvalidLockIDException(String s, Throwable e) {
    super(s, e);
  }
}
