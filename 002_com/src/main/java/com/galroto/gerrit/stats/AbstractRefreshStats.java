/*
 * Counts the lifecycle events of a refresh job that AbstractStats dispatches from a
 * DroppingSchedulerNotifier. It keeps running totals of requests, drops and schedulings, plus two
 * up-and-down gauges for tasks waiting to start and tasks being processed. Scheduling raises the
 * waiting gauge and a task start lowers it, while processing start and finish raise and lower the
 * other. Readers see only the request total and whether each gauge is above zero.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier.Notification;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

abstract class AbstractRefreshStats extends AbstractStats {
  private final AtomicLong requestsNo = new AtomicLong(0);
  private final AtomicLong droppedNo = new AtomicLong(0);
  private final AtomicLong scheduledNo = new AtomicLong(0);
  private final AtomicInteger processingInProgress = new AtomicInteger(0);
  private final AtomicInteger currentlyScheduled = new AtomicInteger(0);

  AbstractRefreshStats(DroppingSchedulerNotifier firer) {
    super(firer);
  }

  public long getRequestsNo() {
    return requestsNo.get();
  }

  public boolean getProcessingInProgress() {
    return processingInProgress.get() > 0;
  }

  public boolean isScheduled() {
    return currentlyScheduled.get() > 0;
  }

  @Override
  protected void addRequest(Notification data) {
    incrementValue(requestsNo);
  }

  @Override
  protected void dropRequest(Notification data) {
    incrementValue(droppedNo);
  }

  @Override
  protected void scheduleRequest(Notification data) {
    incrementValue(currentlyScheduled);
    incrementValue(scheduledNo);
  }

  @Override
  protected void startProcessing(Notification data) {
    incrementValue(processingInProgress);
  }

  @Override
  protected void stopProcessing(Notification data) {
    // A plain decrement, not incrementValue, so the gauge is never reset here and stays balanced
    // with startProcessing.
    processingInProgress.decrementAndGet();
  }

  @Override
  protected void startTask(Notification data) {
    currentlyScheduled.decrementAndGet();
  }
}
