package com.galroto.gerrit.teamforge;

import com.google.inject.Singleton;

/**
 * <p>An implementation suitable for testing or any other environments where we
 * don't want a functional connection monitor which would alter the semantics
 * of the component wrapped.</p>
 *
 */
@Singleton
public class NoOpConnectionMonitor implements ConnectionMonitor {

  /**
   * Runs the callable exactly once, with no connection check, retry or state change, so results
   * and failures pass through unchanged.
   */
  @Override
  public <T> Response<T> executeAndCheck(MonitoredCallable<T> callable) {
    return callable.call();
  }

  @Override
  public <T> Response<T> checkAndExecute(MonitoredCallable<T> callable) {
    return callable.call();
  }

  /**
   * There is no connection state to reset.
   */
  @Override
  public void resetConnectionState() {
  }

}
