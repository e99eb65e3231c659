/*
 * Singleton DroppingScheduler registered as "RefreshUserGroup" that runs RefreshUserGroupService,
 * using the notifier bound under @UserGroupRefreshRun.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.concurrency.UserGroupRefreshRun;
import com.galroto.gerrit.services.RefreshUserGroupService;
import com.google.inject.Inject;

import javax.inject.Singleton;

/**
 * Scheduler that synchronizes user groups to Gerrit
 */
@Singleton
public class RefreshUserGroupScheduler extends DroppingScheduler {

    @Inject
    protected RefreshUserGroupScheduler(@UserGroupRefreshRun DroppingSchedulerNotifier notifier,
                              RefreshUserGroupService serviceFactory,
                              SynchronizersFactory synchronizersFactory) {
        // The argument named serviceFactory is the service instance itself and is passed to the
        // superclass as is. With no added methods, all scheduling comes from DroppingScheduler.
        super(notifier, "RefreshUserGroup", serviceFactory, synchronizersFactory);
    }
}
