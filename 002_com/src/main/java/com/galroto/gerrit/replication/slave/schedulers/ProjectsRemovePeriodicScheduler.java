/*
 * Runs the slave projects refresh forcer on an injected executor in one of two ways. It can run
 * once after a short delay, or repeatedly with the full-sync timeout used as both the first delay
 * and the gap between runs. Both modes share that executor, so shutdown stops both, and later
 * schedule calls are rejected.
 */
package com.galroto.gerrit.replication.slave.schedulers;

import com.galroto.gerrit.Constants;
import com.galroto.gerrit.annotations.FullSyncTimeOut;
import com.galroto.gerrit.replication.slave.SlaveProjectsRefreshForcer;
import com.galroto.gerrit.schedulers.PeriodicScheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodic cleanup for de-replication of Projects
 */
public class ProjectsRemovePeriodicScheduler implements PeriodicScheduler {
  private static final Logger LOG =
      LoggerFactory.getLogger(ProjectsRemovePeriodicScheduler.class);
  /**
   * Delay, in seconds, before the single run queued by scheduleOnce.
   */
  private static final int INITIAL_DELAY = 3;
  private final ScheduledExecutorService scheduler;
  private final SlaveProjectsRefreshForcer projectsRefreshForcer;

  private final long fullSyncTimeout;

  @Inject
  ProjectsRemovePeriodicScheduler(
      ScheduledExecutorService scheduler,
      SlaveProjectsRefreshForcer projectsRefreshForcer,
      @FullSyncTimeOut long fullSyncTimeout) {
    this.scheduler = scheduler;
    this.projectsRefreshForcer = projectsRefreshForcer;
    this.fullSyncTimeout = fullSyncTimeout;
  }

  public void scheduleOnce() {
    LOG.info("Schedule once");
    this.scheduler.schedule(projectsRefreshForcer, INITIAL_DELAY, TimeUnit.SECONDS);
  }

  public void start() {
    LOG.info("Starting");
    // A fixed delay is counted from the end of one run to the start of the next, so slow runs
    // never overlap. The time unit comes from Constants.DEFAULT_TIME_UNIT, not seconds.
    this.scheduler.scheduleWithFixedDelay(projectsRefreshForcer, this.fullSyncTimeout,
        this.fullSyncTimeout, Constants.DEFAULT_TIME_UNIT);
  }

  public void shutdown() {
    LOG.info("Shutting down");
    this.scheduler.shutdown();
  }

}
