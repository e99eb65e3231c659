/*
 * Singleton DroppingScheduler registered as "RefreshRole" that hands work to RefreshRoleSerivce,
 * using the notifier bound under @RoleRefreshRun.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.RoleRefreshRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.services.RefreshRoleSerivce;
import com.google.inject.Inject;

import javax.inject.Singleton;

/**
 * Scheduler for running {@link com.galroto.gerrit.services.RefreshRoleSerivce}
 *
 */
@Singleton
public class RefreshRoleScheduler extends DroppingScheduler {

    @Inject
    protected RefreshRoleScheduler(@RoleRefreshRun DroppingSchedulerNotifier notifier,
                                   RefreshRoleSerivce service,
                                   SynchronizersFactory synchronizersFactory) {
        // The name, service and synchronizers factory go to the superclass unchanged. This class
        // adds no methods, so all scheduling behaviour comes from DroppingScheduler.
        super(notifier, "RefreshRole", service, synchronizersFactory);
    }
}
