/*
 * Runs the commit-object handler's flushQueue periodically on an injected
 * ScheduledExecutorService. start() schedules a single fixed-delay task, and shutdown() shuts down
 * the whole executor, not just that task. The interval comes from the injected full-sync timeout
 * in Constants.DEFAULT_TIME_UNIT.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.Constants;
import com.galroto.gerrit.annotations.FullSyncTimeOut;
import com.galroto.gerrit.schedulers.PeriodicScheduler;
import com.google.inject.Inject;

import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlushCommitObjectsCachePeriodicScheduler implements
                                                      PeriodicScheduler {

    private static final Logger LOG =
        LoggerFactory.getLogger(FlushCommitObjectsCachePeriodicScheduler
                                    .class);

    private final ScheduledExecutorService scheduler;

    private final TeamForgeCommitObjectHandler handler;

    private final long fullSyncTimeout;

    @Inject
    FlushCommitObjectsCachePeriodicScheduler(ScheduledExecutorService schedulerParam,
                                             TeamForgeCommitObjectHandler
                                                 handlerParam,
                                             @FullSyncTimeOut long
                                                 fullSyncTimeOutParam) {
        scheduler = schedulerParam;
        handler = handlerParam;
        fullSyncTimeout = fullSyncTimeOutParam;
    }

    @Override
    public void start() {
        LOG.info("Starting");
        configure();
    }

    @Override
    public void shutdown() {
        LOG.info("Shutting down");
        // After shutdown the executor accepts no new tasks, so this scheduler cannot be restarted
        // with the same executor.
        scheduler.shutdown();
    }

    /**
     * If flushQueue throws, scheduleWithFixedDelay suppresses all later runs of this task, so
     * flushing stops until the task is scheduled again.
     */
    final Runnable operation = new Runnable() {
            @Override
            public void run() {
                handler.flushQueue();
            }
        };

    private void configure() {
        // first run after an initial delay of 3, then repeatedly with
        // a delay of fullSyncTimeout, both in Constants.DEFAULT_TIME_UNIT
        scheduler.scheduleWithFixedDelay(operation, 3, fullSyncTimeout,
                                         Constants.DEFAULT_TIME_UNIT);
    }
}
