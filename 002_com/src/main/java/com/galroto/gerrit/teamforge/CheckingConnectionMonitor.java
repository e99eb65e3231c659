/*
 * Keeps one shared online flag, updated from every monitored response: a connection exception
 * turns it off, and any other outcome turns it on. checkAndExecute refuses calls while offline and
 * returns a prebuilt no-service AxisFault. executeAndCheck always calls, so it can restore the
 * flag, and resetConnectionState forces the flag on.
 */
package com.galroto.gerrit.teamforge;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;

public class CheckingConnectionMonitor implements ConnectionMonitor {

  /**
   * One fault instance is reused for every refused call.
   */
  private static final ExceptionWrapper NO_CONNECTION_FAULT = new ExceptionWrapper(
      new AxisFault(Constants.QNAME_NO_SERVICE_FAULT_CODE,
          "Synthetic ConnectionException from ConnectionMonitor", null, null));

  private final AtomicBoolean online = new AtomicBoolean(true);

  @Inject
  CheckingConnectionMonitor() {
  }

  @Override
  public <T> Response<T> executeAndCheck(MonitoredCallable<T> fn) {
    Response<T> response = fn.call();
    monitor(response);
    return response;
  }

  @Override
  public <T> Response<T> checkAndExecute(MonitoredCallable<T> fn) {
    if (!online.get()) {
      return new Response<T>(NO_CONNECTION_FAULT);
    }
    Response<T> response = fn.call();
    monitor(response);
    return response;
  }

  @Override
  public void resetConnectionState() {
    online.set(true);
  }

  private <T> void monitor(Response<T> response) {
    online.set(
        !response.exception().isPresent()
        || !response.exception().get().isConnectionException());
  }
}
