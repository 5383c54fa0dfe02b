package com.calnolio.singleinstance.lock._impl;

import com.calnolio.singleinstance.lock.LockGuard;

import java.io.IOException;

/**
 * A LockGuard that hands its lock back to {@link CombinedLockFactory} on the first close only.
 */
class CombinedLockGuard implements LockGuard {
  private final Object lock;
  private boolean closed;

  CombinedLockGuard(Object lock) {
    this.lock = lock;
  }

  @Override
  public void close() throws IOException {
    // Repeated closes return early, so release runs at most once per guard.
    if (closed)
      return;

    closed = true;
    CombinedLockFactory.release(lock);
  }
}
