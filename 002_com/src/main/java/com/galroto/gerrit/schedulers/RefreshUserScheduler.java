/*
 * Singleton DroppingScheduler registered as "RefreshUser" that runs RefreshUserService, using the
 * notifier bound under @UserRefreshRun.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.concurrency.UserRefreshRun;
import com.galroto.gerrit.services.RefreshUserService;
import com.google.inject.Inject;

import javax.inject.Singleton;

/**
 * Scheduler for running {@link com.galroto.gerrit.services.RefreshUserService}
 *
 */
@Singleton
public class RefreshUserScheduler extends DroppingScheduler {

    @Inject
    protected RefreshUserScheduler(@UserRefreshRun DroppingSchedulerNotifier notifier,
                              RefreshUserService service,
                              SynchronizersFactory synchronizersFactory) {
        // All scheduling behaviour comes from DroppingScheduler. This constructor only supplies
        // the name, the service and the synchronizers factory, and the class declares nothing
        // else.
        super(notifier, "RefreshUser", service, synchronizersFactory);
    }
}
