package com.calnolio.singleinstance.lock;

import com.calnolio.singleinstance.lock._impl.CombinedLockFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static entry point. Every overload delegates to lock, passing false for exclusive and true for
 * shared locks; a null name means ".lock" and a null timeout means waiting without limit.
 */
public class CombinedLocks {

  /**
   * Not instantiable; all members are static.
   */
  private CombinedLocks() {
  }

  /**
   * Acquires an exclusive lock. This method will block until the lock has been successfully acquired.
   *
   * @see CombinedLocks#lock(Path, String, Duration, boolean)
   */
  public static @NotNull LockGuard exclusiveLock(@NotNull Path path)
      throws IOException, LockInterruptedException, LockTimeoutException {
    // Null name and timeout: the lock file ".lock" in path, waited for without limit.
    return lock(path, null, null, false);
  }

  /**
   * Acquires an exclusive lock. This method will block until the lock has been successfully acquired.
   *
   * @see CombinedLocks#lock(Path, String, Duration, boolean)
   */
  public static @NotNull LockGuard exclusiveLock(@NotNull Path path, @Nullable String lockFileName)
      throws IOException, LockInterruptedException, LockTimeoutException {
    return lock(path, lockFileName, null, false);
  }

  /**
   * Acquires an exclusive lock. This method will block until the lock has been successfully acquired, but for
   * a maximum of the specified time duration.
   *
   * @see CombinedLocks#lock(Path, String, Duration, boolean)
   */
  public static @NotNull LockGuard exclusiveLock(@NotNull Path path, @Nullable Duration lockTimeout)
      throws IOException, LockInterruptedException, LockTimeoutException {
    // A null timeout here also waits without limit.
    return lock(path, null, lockTimeout, false);
  }

  /**
   * Acquires an exclusive lock. This method will block until the lock has been successfully acquired, but for
   * a maximum of the specified time duration.
   *
   * @see CombinedLocks#lock(Path, String, Duration, boolean)
   */
  public static @NotNull LockGuard exclusiveLock(@NotNull Path path, @Nullable String lockFileName, @Nullable Duration lockTimeout)
      throws IOException, LockInterruptedException, LockTimeoutException {
    return lock(path, lockFileName, lockTimeout, false);
  }

  /**
   * Acquires a shared lock. This method will block until the lock has been successfully acquired.
   *
   * @see CombinedLocks#lock(Path, String, Duration, boolean)
   */
  public static @NotNull LockGuard sharedLock(@NotNull Path path)
      throws IOException, LockInterruptedException, LockTimeoutException {
    // Shared counterpart of exclusiveLock(Path), with the same defaults.
    return lock(path, null, null, true);
  }

  /**
   * Acquires a shared lock. This method will block until the lock has been successfully acquired.
   *
   * @see CombinedLocks#lock(Path, String, Duration, boolean)
   */
  public static @NotNull LockGuard sharedLock(@NotNull Path path, @Nullable String lockFileName)
      throws IOException, LockInterruptedException, LockTimeoutException {
    return lock(path, lockFileName, null, true);
  }

  /**
   * Acquires a shared lock. This method will block until the lock has been successfully acquired, but for
   * a maximum of the specified time duration.
   *
   * @see CombinedLocks#lock(Path, String, Duration, boolean)
   */
  public static @NotNull LockGuard sharedLock(@NotNull Path path, @Nullable Duration lockTimeout)
      throws IOException, LockInterruptedException, LockTimeoutException {
    return lock(path, null, lockTimeout, true);
  }

  /**
   * Acquires a shared lock. This method will block until the lock has been successfully acquired, but for
   * a maximum of the specified time duration.
   *
   * @see CombinedLocks#lock(Path, String, Duration, boolean)
   */
  public static @NotNull LockGuard sharedLock(@NotNull Path path, @Nullable String lockFileName, @Nullable Duration lockTimeout)
      throws IOException, LockInterruptedException, LockTimeoutException {
    return lock(path, lockFileName, lockTimeout, true);
  }

  /**
   * Acquires a lock, either exclusive or shared.
   *
   * @param path directory in which the lock file shall reside
   * @param lockFileName name of the lock file, if {@code null} the name ".lock" will be chosen
   * @param lockTimeout maximum duration for how long the lock should be waited for, {@code null} for no timeout
   * @param shared {@code true} for a shared lock, {@code false} for an exclusive lock
   * @return a {@link LockGuard} instance that needs to be closed to release the lock
   * @throws IOException if an I/O error occurred
   * @throws LockInterruptedException when the current thread gets interrupted while waiting for the lock
   * @throws LockTimeoutException when the configured timeout has been reached before acquiring the lock
   */
  public static @NotNull LockGuard lock(@NotNull Path path, @Nullable String lockFileName, @Nullable Duration lockTimeout, boolean shared)
      throws IOException, LockInterruptedException, LockTimeoutException {
    // The default name is applied only here, so passing null or ".lock" names the same lock file.
    // Waiting, timeout and interruption are handled by CombinedLockFactory.
    return CombinedLockFactory.lock(path, lockFileName == null ? ".lock" : lockFileName, lockTimeout, shared);
  }
}
