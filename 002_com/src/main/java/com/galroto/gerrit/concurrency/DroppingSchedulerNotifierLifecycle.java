package com.galroto.gerrit.concurrency;

import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.Inject;

/**
 * Makes sure when the gerrit server starts, all notifiers are being started
 * and are stopped when server is shut down.
 */
public class DroppingSchedulerNotifierLifecycle implements LifecycleListener {

    /**
     * DynamicSet holds every bound notifier; start and stop are forwarded to each one.
     */
    private final DynamicSet<DroppingSchedulerNotifier> notifiers;

    @Inject
    DroppingSchedulerNotifierLifecycle(DynamicSet<DroppingSchedulerNotifier> notifiers) {
        this.notifiers = notifiers;
    }

    @Override
    public void start() {
        // start each notifier
        for (final DroppingSchedulerNotifier notifier : notifiers) {
            // start has no effect on a notifier that is already started, so no second deliverer is
            // created.
            notifier.start();
        }
    }

    @Override
    public void stop() {
        // stop each notifier
        for (final DroppingSchedulerNotifier notifier : notifiers) {
            notifier.stop();
        }
    }
}
