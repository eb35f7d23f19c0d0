package welvatro;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lock helper in the style of a monitor: enter a lock with a timeout, exit it when done.
 */
public class Monitor {
  /**
   * Tries to take the lock, waiting at most the given time.
   *
   * @param lock Lock to take.
   * @param timeoutMs Maximum wait in milliseconds; 0 tries once without waiting.
   * @return True if the calling thread now holds the lock.
   */
  public static boolean tryEnter( ReentrantLock lock, long timeoutMs ) {
    try {
      return lock.tryLock( timeoutMs, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ex ) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * Releases a lock taken with tryEnter.
   *
   * @param lock Lock to release.
   */
  public static void exit( ReentrantLock lock ) {
    lock.unlock();
  }
}
