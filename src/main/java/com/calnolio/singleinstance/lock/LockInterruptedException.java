/*
 * InterruptedException subtype with a fixed message for interrupted lock waits.
 */
package com.calnolio.singleinstance.lock;

public class LockInterruptedException extends InterruptedException {

  public LockInterruptedException() {
    super("Thread has been interrupted while acquiring a lock");
  }
}
