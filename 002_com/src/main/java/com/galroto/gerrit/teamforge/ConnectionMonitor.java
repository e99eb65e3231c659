package com.galroto.gerrit.teamforge;

import com.google.inject.ImplementedBy;

/**
 * Remote call executor for SOAP/XMLRPC pools. Might check response exceptions
 * for connectivity exceptions and remote proxy will not try to call service
 * until connectivity is reestablished.
 */
@ImplementedBy(NoOpConnectionMonitor.class)
public interface ConnectionMonitor {

  /**
   * Failures must come back inside the Response. The monitor inspects only the returned response,
   * so an exception thrown from call() propagates without changing the online state.
   */
  public interface MonitoredCallable<T> {
    Response<T> call();
  }

  /**
   * Execute remote call checking response for the presence of
   * {@link ExceptionWrapper#isConnectionException()} exception. Usage of this
   * method indicates we wont  validate connectivity state before remote call.
   *
   * @param fn remote call to be executed
   * @return response holding exception captured during call if present
   */
  <T> Response<T> executeAndCheck(MonitoredCallable<T> fn);

  /**
   * Execute remote call checking if we are currently in online state. Fails
   * immediately and returns {@link ExceptionWrapper#isConnectionException()}
   * if connection seam to have been lost.
   *
   * @param fn remote call to be executed
   * @return response holding exception captured during call if present or
   *          exception indicating lack of connection provided by monitor
   *          itself
   */
  <T> Response<T> checkAndExecute(MonitoredCallable<T> fn);

  /**
   * Reset state for current connection monitor.
   */
  void resetConnectionState();

}
