/*
 * Singleton DroppingScheduler named "FullSync" that runs FullSyncService, with the notifier bound
 * under @FullSyncRun. All scheduling comes from the superclass; this class only adds a no-argument
 * enqueue.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.FullSyncRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.services.FullSyncService;
import com.google.inject.Inject;

import javax.inject.Singleton;

/**
 * Scheduler to perform full sync.
 */
@Singleton
public class FullSyncScheduler extends DroppingScheduler {

    @Inject
    FullSyncScheduler(@FullSyncRun DroppingSchedulerNotifier notifier,
                      FullSyncService service,
                      SynchronizersFactory synchronizersFactory) {
        super(notifier, "FullSync", service, synchronizersFactory);
    }

    /**
     * Callers pass no key. Every full-sync request enqueues the same empty string.
     */
    public void enqueue() {
        super.enqueue("");
    }
}
