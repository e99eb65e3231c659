package com.galroto.gerrit;

import com.galroto.gerrit.teamforge.AbstractTraceableCall;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Utility class to provide logging real life feed-back as to when a task
 * finishes. This can be useful when difficult to interpret logging messages
 * from an database query or client can be appended to describe the response
 * time. A {@link Stopwatch} is owned by this class and is only actually
 * used/enabled if the caller's logger has TRACE logging enabled.
 *
 */
public final class StopwatchUtil {
    /**
     * Starts a new stopwatch only if the provided logger is enabled for TRACE.
     *
     * @param log logger to be used for logging
     * @return logging stop watch
     */
    public static final StopwatchUtil start(Logger log) {
        // Without TRACE no stopwatch is created, and every stop method then does nothing because
        // of its null check.
        if (log.isTraceEnabled()) {
            return new StopwatchUtil(log, Stopwatch.createStarted());
        } else {
            return new StopwatchUtil(log, null);
        }
    }

    private final Logger logger;
    private final Stopwatch stopwatch;

    private StopwatchUtil(Logger logger, Stopwatch stopwatch) {
        this.logger = logger;
        this.stopwatch = stopwatch;
    }

    /**
     * Logs and stops the stop-watch. If the stop-watch is enabled.
     *
     * <p>The supplied message is expected to contain one {} which will be
     * replaced by the time the {@link StopwatchUtil} was kept alive
     *
     * @param msg message to log. Should only include one {}
     */
    public void stop(String msg) {
        stop(logger, msg, TimeUnit.MILLISECONDS);
    }

    /**
     * Logs and stops the stop-watch. If the stop-watch is enabled.
     *
     * <p>The supplied message is expected to contain one {} which will be
     * replaced by the time the {@link StopwatchUtil} was kept alive
     *
     * @param log alternative logger to use
     * @param msg message to log
     * @param timeUnit the time unit the response should be expressed in
     */
    public void stop(Logger log, String msg, TimeUnit timeUnit) {
        // Checks the logger passed here, not the one given to start. If that one lacked TRACE, the
        // stopwatch is null and nothing is logged.
        if (log.isTraceEnabled() && stopwatch != null) {
            // Guava's Stopwatch throws IllegalStateException when stopped twice, so with TRACE on
            // each instance may be stopped only once.
            stopwatch.stop();
            // For example, 42 elapsed milliseconds become "42 milliseconds", which fills the
            // single {} in msg.
            String time = String.format("%d %s",
                    stopwatch.elapsed(timeUnit),
                    timeUnit.name().toLowerCase());
            log.trace(msg, time);
        }
    }

    /**
     * Logs and stops the stop-watch. If the stop-watch is enabled, this will
     * produce a formatted message describing the response time of the call
     * to the specified service.
     *
     * @param clazz the service which was called
     * @param call the method called in the specified service
     */
    public void stop(Class<?> clazz, AbstractTraceableCall.RemoteTraceable<?> call) {
        // This early check skips the name lookups when no timing will be logged.
        if (logger.isTraceEnabled() && stopwatch != null) {
            String serviceName = clazz.getSimpleName();
            String callName = call.name();
            stop(serviceName, callName);
        }
    }

    /**
     * Logs and stops the stop-watch. If the stop-watch is enabled
     *
     * @param serviceName name of service making the request
     * @param callName name of the call being made to the service
     */
    public void stop(String serviceName, String callName) {
        stop(serviceName, callName, TimeUnit.MILLISECONDS);
    }

    /**
     * Logs and stops the stop-watch. If the stop-watch is enabled
     *
     * @param serviceName name of service making the request
     * @param callName name of the call being made to the service
     * @param timeUnit the time unit the response should be expressed in
     */
    public void stop(String serviceName, String callName, TimeUnit timeUnit) {
        if (logger.isTraceEnabled() && stopwatch != null) {
            stopwatch.stop();
            long elapsed = stopwatch.elapsed(timeUnit);
            // Produces, for example, "Service.call in 42 milliseconds".
            logger.trace("{}.{} in {} {}", serviceName, callName,
                    elapsed, timeUnit.name().toLowerCase());
        }
    }
}
