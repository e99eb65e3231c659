/*
 * Tracks the full synchronisation job from the notifier bound with the FullSyncRun qualifier. It
 * keeps a request total and two flags: one set from scheduling until the task starts, and one set
 * between processing start and finish. As a singleton, one instance serves every reader. Dropped
 * requests are not recorded, and because flags are overwritten rather than counted, overlapping
 * runs show as idle once any one of them finishes.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier.Notification;
import com.galroto.gerrit.concurrency.FullSyncRun;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

@Singleton
public class FullSyncStats extends AbstractStats {
  private final AtomicLong requestsNo = new AtomicLong(0);
  private final AtomicBoolean processingInProgress = new AtomicBoolean(false);
  private final AtomicBoolean scheduled = new AtomicBoolean(false);

  @Inject
  FullSyncStats(@FullSyncRun DroppingSchedulerNotifier firer) {
    super(firer);
  }

  public long getRequestsNo() {
    return requestsNo.get();
  }

  public boolean getProcessingInProgress() {
    return processingInProgress.get();
  }

  public boolean isScheduled() {
    return scheduled.get();
  }

  @Override
  protected void addRequest(Notification data) {
    incrementValue(requestsNo);
  }

  @Override
  protected void scheduleRequest(Notification data) {
    scheduled.set(true);
  }

  @Override
  protected void startProcessing(Notification data) {
    processingInProgress.set(true);
  }

  @Override
  protected void stopProcessing(Notification data) {
    processingInProgress.set(false);
  }

  @Override
  protected void startTask(Notification data) {
    scheduled.set(false);
  }

}
