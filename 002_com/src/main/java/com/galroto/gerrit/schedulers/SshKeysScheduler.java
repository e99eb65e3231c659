/*
 * Singleton DroppingScheduler registered as "RefreshSshKeys" that runs SshKeysService, using the
 * notifier bound under @SshKeysRefreshRun.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SshKeysRefreshRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.services.SshKeysService;
import com.google.inject.Inject;

import javax.inject.Singleton;

/**
 * Scheduler that refreshes ssh keys
 */
@Singleton
public class SshKeysScheduler extends DroppingScheduler {

    @Inject
    protected SshKeysScheduler(@SshKeysRefreshRun DroppingSchedulerNotifier notifier,
                               SshKeysService service,
                               SynchronizersFactory synchronizersFactory) {
        // The name string differs from the class name; it is the "RefreshSshKeys" value given to
        // the superclass, not "SshKeys". No other behaviour is added here.
        super(notifier, "RefreshSshKeys", service, synchronizersFactory);
    }
}
