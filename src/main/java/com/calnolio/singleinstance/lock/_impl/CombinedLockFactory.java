package com.calnolio.singleinstance.lock._impl;

import com.calnolio.singleinstance.lock.LockGuard;
import com.calnolio.singleinstance.lock.LockInterruptedException;
import com.calnolio.singleinstance.lock.LockTimeoutException;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Combines a lock between the threads of this JVM with a file lock between processes. A JVM can
 * hold only one FileLock on a file, so all holders of a lock file in this JVM share one file lock,
 * taken by the first holder and released by the last.
 */
public final class CombinedLockFactory {

  /**
   * How long to sleep between two tries of a file lock that another process holds.
   */
  private static final long FILE_LOCK_POLL_MILLIS = 10;

  private static final Map<Path, LockFile> lockFiles = new HashMap<>();

  private CombinedLockFactory() {
  }

  public static LockGuard lock(Path path, String lockFileName, Duration lockTimeout, boolean shared)
      throws IOException, LockInterruptedException, LockTimeoutException {
    Path file = path.resolve(lockFileName).toAbsolutePath().normalize();
    LockFile lockFile;
    synchronized (lockFiles) {
      lockFile = lockFiles.computeIfAbsent(file, LockFile::new);
    }
    Long deadline = lockTimeout == null ? null : System.nanoTime() + lockTimeout.toNanos();
    lockFile.acquire(shared, deadline);
    return new CombinedLockGuard(lockFile);
  }

  static void release(Object lock) throws IOException {
    ((LockFile) lock).release();
  }

  /**
   * The holders of one lock file in this JVM: either one exclusive holder or any number of shared
   * ones, and the file lock they share while any of them holds.
   */
  private static final class LockFile {
    private final Path file;
    private final ReentrantLock mutex = new ReentrantLock();
    private final Condition released = mutex.newCondition();
    private int sharedHolders;
    private boolean exclusiveHeld;
    private FileLock fileLock;

    LockFile(Path file) {
      this.file = file;
    }

    /**
     * @param deadline the System.nanoTime by which the lock must be held, null to wait without
     *                 limit
     */
    void acquire(boolean shared, Long deadline)
        throws IOException, LockInterruptedException, LockTimeoutException {
      try {
        if (!mutex.tryLock(remaining(deadline), TimeUnit.NANOSECONDS)) {
          throw new LockTimeoutException();
        }
      } catch (InterruptedException e) {
        throw new LockInterruptedException();
      }
      try {
        while (exclusiveHeld || (!shared && sharedHolders > 0)) {
          long left = remaining(deadline);
          if (left <= 0) {
            throw new LockTimeoutException();
          }
          released.awaitNanos(left);
        }
        if (fileLock == null) {
          fileLock = lockFile(shared, deadline);
        }
        if (shared) {
          sharedHolders++;
        } else {
          exclusiveHeld = true;
        }
      } catch (InterruptedException e) {
        throw new LockInterruptedException();
      } finally {
        mutex.unlock();
      }
    }

    void release() throws IOException {
      mutex.lock();
      try {
        if (exclusiveHeld) {
          exclusiveHeld = false;
        } else {
          sharedHolders--;
        }
        released.signalAll();
        if (!exclusiveHeld && sharedHolders == 0) {
          FileLock last = fileLock;
          fileLock = null;
          try (FileChannel channel = last.channel()) {
            last.release();
          }
        }
      } finally {
        mutex.unlock();
      }
    }

    private FileLock lockFile(boolean shared, Long deadline)
        throws IOException, InterruptedException, LockTimeoutException {
      FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE,
          StandardOpenOption.READ, StandardOpenOption.WRITE);
      boolean locked = false;
      try {
        FileLock lock;
        // Another process holding the file makes tryLock return null, so it is tried again until
        // the deadline.
        while ((lock = channel.tryLock(0, Long.MAX_VALUE, shared)) == null) {
          long left = remaining(deadline);
          if (left <= 0) {
            throw new LockTimeoutException();
          }
          Thread.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(left) + 1, FILE_LOCK_POLL_MILLIS));
        }
        locked = true;
        return lock;
      } finally {
        // Nothing stays held when the wait fails: the channel goes with the attempt.
        if (!locked) {
          channel.close();
        }
      }
    }

    private static long remaining(Long deadline) {
      return deadline == null ? Long.MAX_VALUE : deadline - System.nanoTime();
    }
  }
}
