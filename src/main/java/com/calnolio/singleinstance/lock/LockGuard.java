/*
 * Handle whose close releases a held lock, usable in try-with-resources.
 */
package com.calnolio.singleinstance.lock;

import java.io.IOException;

public interface LockGuard extends AutoCloseable {

  @Override
  void close() throws IOException;
}
