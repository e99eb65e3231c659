/*
 * Collapses repeated requests for the same key into one service run. enqueue reports REQUESTED and
 * then adds the key to the shared pending set. If the key was already there, the request is
 * reported DROPPED and goes no further. Otherwise it is reported SCHEDULED, and startService runs
 * it under the per-key lock from SynchronizersFactory. Each step is logged and passed to the
 * notifier together with the service name.
 */
package com.galroto.gerrit.concurrency;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DroppingScheduler {
  private static final Logger log = LoggerFactory.getLogger(DroppingScheduler.class);

  public interface ServiceFactory {
    SyncService create(String what);
  }

  private final String serviceName;
  private final ServiceFactory serviceFactory;
  private final SynchronizersFactory synchronizers;
  private final DroppingSchedulerNotifier notifier;
  /**
   * Holds keys that were accepted but whose run has not begun yet. It is a synchronized set so
   * that concurrent enqueue calls see the same membership.
   */
  private final Set<String> pending = Collections
      .synchronizedSet(Sets.<String>newHashSet());

  public DroppingScheduler(DroppingSchedulerNotifier notifier, String serviceName, ServiceFactory serviceFactory,
      SynchronizersFactory synchronizers) {
    this.notifier = notifier;
    this.serviceName = serviceName;
    this.serviceFactory = serviceFactory;
    this.synchronizers = synchronizers;
  }

  public void enqueue(final String what) {
    notifyRequestArrived(what);
    if (addToPending(what)) {
      startService(what);
    }
  }

  public boolean anyPending() {
    return !pending.isEmpty();
  }

  private boolean addToPending(final String what) {
    if (pending.add(what)) {
      notifyScheduled(what);
      return true;
    } else {
      notifyDropped(what);
      return false;
    }
  }

  /**
   * The key leaves pending only after the lock is held. While one run waits for the lock, further
   * requests for that key are dropped. A request arriving after the run has begun is accepted and
   * waits for the lock in turn.
   */
  private void startService(final String what) {
    Object sync = synchronizers.get(what);
    synchronized (sync) {
      notifyProcessingStarted(what);
      notifyTaskStarted(what);
      pending.remove(what);
      final SyncService syncService = serviceFactory.create(what);
      // With AbstractService's direct executor, startAsync runs the service in this thread, so the
      // finished notices follow the end of doRun. A failure in doRun is recorded on the service
      // rather than thrown here.
      syncService.startAsync();
      notifyTaskFinished(what);
      notifyProcessingFinished(what);
    }
  }

  private void logStatus(String intro, String what) {
    if (Strings.isNullOrEmpty(what)) {
      log.debug("{} {}", intro, serviceName);
    } else {
      log.debug("{} {} with parameter '{}'", intro, serviceName, what);
    }
  }

  private void notifyRequestArrived(String what) {
    notifier.notify(serviceName, what, DroppingSchedulerNotifier.State.REQUESTED);
  }

  private void notifyProcessingStarted(String what) {
    logStatus("Starting processing", what);
    notifier.notify(serviceName, what, DroppingSchedulerNotifier.State.PROCESSING_STARTED);
  }

  private void notifyProcessingFinished(String what) {
    logStatus("Finished processing", what);
    notifier.notify(serviceName, what, DroppingSchedulerNotifier.State.PROCESSING_FINISHED);
  }

  private void notifyScheduled(String what) {
    logStatus("Add to pending list", what);
    notifier.notify(serviceName, what, DroppingSchedulerNotifier.State.SCHEDULED);
  }

  private void notifyDropped(String what) {
    logStatus("Already queued", what);
    notifier.notify(serviceName, what, DroppingSchedulerNotifier.State.DROPPED);
  }

  private void notifyTaskStarted(String what) {
    logStatus("Starting task", what);
    notifier.notify(serviceName, what, DroppingSchedulerNotifier.State.TASK_STARTED);
  }

  private void notifyTaskFinished(String what) {
    logStatus("Task finished", what);
    notifier.notify(serviceName, what, DroppingSchedulerNotifier.State.TASK_FINISHED);
  }
}
