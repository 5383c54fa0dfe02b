/*
 * The tests check the guards of CombinedLocks between threads of this JVM and against a second
 * JVM, with a 200 ms timeout making a refused try throw LockTimeoutException. inOtherThread makes
 * each contending try from a new thread, so the exclusion tested is between threads and not
 * reentrant use by one thread. Each test ends by taking the lock exclusively within the short
 * timeout, showing nothing stays held.
 */
package com.calnolio.singleinstance.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnolio.singleinstance.JavaProcess;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombinedLocksTest {

  private static final Duration SHORT = Duration.ofMillis(200);

  @TempDir
  Path dir;

  @Test
  void exclusiveLockKeepsOtherThreadsOutUntilClosed() throws Exception {
    LockGuard guard = CombinedLocks.exclusiveLock(dir);
    // With the exclusive guard held, both an exclusive and a shared try from another thread time
    // out.
    assertThrows(LockTimeoutException.class, () -> inOtherThread(() -> CombinedLocks.exclusiveLock(dir, SHORT)));
    assertThrows(LockTimeoutException.class, () -> inOtherThread(() -> CombinedLocks.sharedLock(dir, SHORT)));
    guard.close();
    inOtherThread(() -> CombinedLocks.exclusiveLock(dir, SHORT)).close();
  }

  @Test
  void sharedLocksAreHeldTogetherButKeepExclusiveOut() throws Exception {
    try (LockGuard first = CombinedLocks.sharedLock(dir, "shared.lock")) {
      // A second shared holder gets in while the first holds; closing the first still leaves the
      // second, so an exclusive try is still refused.
      LockGuard second = inOtherThread(() -> CombinedLocks.sharedLock(dir, "shared.lock", SHORT));
      first.close();
      assertThrows(LockTimeoutException.class,
          () -> inOtherThread(() -> CombinedLocks.exclusiveLock(dir, "shared.lock", SHORT)));
      second.close();
    }
    inOtherThread(() -> CombinedLocks.exclusiveLock(dir, "shared.lock", SHORT)).close();
  }

  @Test
  void interruptedWaitThrowsAndHoldsNothing() throws Exception {
    // The waiter has no timeout, so only the interrupt can end its wait.
    FutureTask<LockGuard> waiter = new FutureTask<>(() -> CombinedLocks.exclusiveLock(dir));
    Thread thread = new Thread(waiter);
    try (LockGuard guard = CombinedLocks.exclusiveLock(dir)) {
      thread.start();
      Thread.sleep(100);
      thread.interrupt();
      ExecutionException e = assertThrows(ExecutionException.class, waiter::get);
      assertEquals(LockInterruptedException.class, e.getCause().getClass());
    }
    // The interrupted waiter took nothing, so once the guard closes another thread gets the lock
    // within the short timeout.
    inOtherThread(() -> CombinedLocks.exclusiveLock(dir, SHORT)).close();
  }

  @Test
  void exclusiveLockKeepsOtherProcessOutUntilClosed() throws Exception {
    LockGuard guard = CombinedLocks.exclusiveLock(dir);
    try (JavaProcess other = new JavaProcess(OtherProcess.class, dir.toString())) {
      // The child's short shared try fails while this JVM holds the exclusive lock; after the
      // close, its 30 second exclusive wait succeeds and it prints locked.
      assertEquals("timeout", other.readLine());
      guard.close();
      assertEquals("locked", other.readLine());
      assertEquals(0, other.waitFor());
    }
  }

  /**
   * Tries the lock briefly, then waits for it without limit.
   */
  public static class OtherProcess {
    public static void main(String[] args) throws Exception {
      Path dir = Path.of(args[0]);
      try {
        CombinedLocks.sharedLock(dir, SHORT).close();
        System.out.println("locked");
      } catch (LockTimeoutException e) {
        System.out.println("timeout");
      }
      CombinedLocks.exclusiveLock(dir, Duration.ofSeconds(30)).close();
      System.out.println("locked");
    }
  }

  private static <T> T inOtherThread(Callable<T> callable) throws Exception {
    FutureTask<T> task = new FutureTask<>(callable);
    new Thread(task).start();
    try {
      return task.get();
    } catch (ExecutionException e) {
      // Rethrowing the cause lets assertThrows see LockTimeoutException itself rather than the
      // ExecutionException wrapping it.
      throw (Exception) e.getCause();
    }
  }
}
