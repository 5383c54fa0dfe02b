/*
 * TimeoutException subtype with a fixed message for lock waits that expire.
 */
package com.calnolio.singleinstance.lock;

import java.util.concurrent.TimeoutException;

public class LockTimeoutException extends TimeoutException {
  public LockTimeoutException() {
    super("Timeout reached while acquiring a lock");
  }
}
