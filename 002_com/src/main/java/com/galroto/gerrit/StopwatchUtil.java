/*
 * Times a span of work and logs it at trace level. start creates a running Stopwatch only when
 * trace logging is on, so when it is off the stop methods do nothing and no timing is done. Each
 * instance holds one stopwatch, so call a stop method once: a second call stops a Guava Stopwatch
 * that is already stopped, which throws IllegalStateException.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.teamforge.AbstractTraceableCall;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public final class StopwatchUtil {

  private final Logger logger;
  private final Stopwatch stopwatch;

  public static final StopwatchUtil start(Logger logger) {
    if (logger.isTraceEnabled()) {
      return new StopwatchUtil(logger, Stopwatch.createStarted());
    }

    // A null stopwatch records that tracing was off at start, so turning trace on later still logs
    // nothing for this instance.
    return new StopwatchUtil(logger, null);
  }

  private StopwatchUtil(Logger logger, Stopwatch stopwatch) {
    this.logger = logger;
    this.stopwatch = stopwatch;
  }

  public void stop(String msg) {
    stop(logger, msg, TimeUnit.MILLISECONDS);
  }

  /**
   * Here the logger argument, not the stored one, decides whether to log, and msg receives the
   * time through its single "{}" placeholder, for example "12 milliseconds".
   */
  public void stop(Logger logger, String msg, TimeUnit timeUnit) {
    if (logger.isTraceEnabled() && stopwatch != null) {
      stopwatch.stop();
      String time = String.format(
          "%d %s",
          stopwatch.elapsed(timeUnit),
          timeUnit.name().toLowerCase());

       logger.trace(msg, time);
    }
  }

  /**
   * Logs the service's simple class name and the call's name() joined by a dot.
   */
  public void stop(Class<?> service, AbstractTraceableCall.RemoteTraceable<?> callName) {
    if (logger.isTraceEnabled() && stopwatch != null) {
      String serviceName = service.getSimpleName();
      String cn = callName.name();
      stop(serviceName, cn);
    }
  }

  public void stop(String serviceName, String callName) {
    stop(serviceName, callName, TimeUnit.MILLISECONDS);
  }

  /**
   * The elapsed time is truncated to whole units of timeUnit.
   */
  public void stop(String serviceName, String callName, TimeUnit timeUnit) {
    if (logger.isTraceEnabled() && stopwatch != null) {
      stopwatch.stop();
      long time = stopwatch.elapsed(timeUnit);

      logger.trace(
          "{}.{} in {} {}",
          serviceName,
          callName,
          time,
          timeUnit.name().toLowerCase());
    }
  }
}
