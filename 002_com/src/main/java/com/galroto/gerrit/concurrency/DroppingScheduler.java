package com.galroto.gerrit.concurrency;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every DroppingScheduler instance reports its progress to a DroppingSchedulerNotifier.
 * It provides an enqueue method and starts a service for the given argument
 * which is passed directly to the service and serves as identifier for the
 * argument.
 * Next to it, this class holds a pending list, where currently running work
 * gets tracked, to avoid scheduling 2 times the same work for the same argument.
 * Synchronizers prevent running the work multiple times for
 * the same argument at the same time.
 */
public class DroppingScheduler {
    private static final Logger log = LoggerFactory.getLogger(DroppingScheduler.class);
    private final String serviceName;
    private final ServiceFactory serviceFactory;
    private final SynchronizersFactory synchronizers;
    private final DroppingSchedulerNotifier notifier;
    private final Set<String> pending = Collections.synchronizedSet(Sets.<String>newHashSet());

    public DroppingScheduler(DroppingSchedulerNotifier notifier, String name,
                             ServiceFactory serviceFactory, SynchronizersFactory synchronizers) {
        this.notifier = notifier;
        serviceName = name;
        this.serviceFactory = serviceFactory;
        this.synchronizers = synchronizers;
    }

    /**
     * Enqueues the param in the pending list.
     * If it is already in the pending list this enqueue request gets dropped,
     * otherwise it is added to the pending list and a service is started to
     * work on this param.
     *
     * @param param param string that determines on which subject the work is
     * queued.
     */
    public void enqueue(String param) {
        notifyRequestArrived(param);
        // REQUESTED is reported for every call, including calls that are then dropped.
        if (addToPending(param)) {
            startService(param);
        }
    }

    /**
     * Is working?
     *
     * @return true if at least one work is pending
     */
    public boolean anyPending() {
        // Counts only waiting requests. A running request has already left the set, so this can be
        // false while work is running.
        return !pending.isEmpty();
    }

    /**
     * Duplicates are equal strings. At most one request per param waits at a time, and extra
     * requests report DROPPED.
     */
    private boolean addToPending(String param) {
        if (pending.add(param)) {
            notifyScheduled(param);
            return true;
        }
        notifyDropped(param);
        return false;
    }

    private void startService(String param) {
        final Object sync = synchronizers.get(param);
        // Requests for the same param share a lock. A second request waits here, and stays
        // pending, while the first runs; any further requests are dropped.
        synchronized (sync) {
            notifyProcessingStarted(param);
            // started to process; now if a new request arrives it must be enqueued to run later
            notifyTaskStarted(param);
            // The param is removed before the work runs, not after. A request arriving during this
            // run is therefore queued for a fresh run instead of being dropped.
            pending.remove(param);
            SyncService svc = serviceFactory.create(param);
            // The direct executor runs the whole service on this thread, so TASK_FINISHED is
            // reported after the work has actually ended.
            svc.startAsync();
            notifyTaskFinished(param);
            notifyProcessingFinished(param);
        }
    }

    public interface ServiceFactory {
        SyncService create(String param);
    }

    private void logStatus(String status, String param) {
        // When param is null or empty, the message is logged without the parameter part.
        if (Strings.isNullOrEmpty(param)) {
            log.debug("{} {}", status, serviceName);
        } else {
            log.debug("{} {} with parameter '{}'", status, serviceName, param);
        }
    }

    private void notifyRequestArrived(String param) {
        notifier.notify(serviceName, param, DroppingSchedulerNotifier.State.REQUESTED);
    }

    private void notifyProcessingStarted(String param) {
        logStatus("Starting processing", param);
        notifier.notify(serviceName, param, DroppingSchedulerNotifier.State.PROCESSING_STARTED);
    }

    private void notifyProcessingFinished(String param) {
        logStatus("Finished processing", param);
        notifier.notify(serviceName, param, DroppingSchedulerNotifier.State.PROCESSING_FINISHED);
    }

    private void notifyScheduled(String param) {
        logStatus("Add to pending list", param);
        notifier.notify(serviceName, param, DroppingSchedulerNotifier.State.SCHEDULED);
    }

    private void notifyDropped(String param) {
        logStatus("Already queued", param);
        notifier.notify(serviceName, param, DroppingSchedulerNotifier.State.DROPPED);
    }
    private void notifyTaskStarted(String param) {
        logStatus("Starting task", param);
        notifier.notify(serviceName, param, DroppingSchedulerNotifier.State.TASK_STARTED);
    }

    private void notifyTaskFinished(String param) {
        logStatus("Task finished", param);
        notifier.notify(serviceName, param, DroppingSchedulerNotifier.State.TASK_FINISHED);
    }

}
