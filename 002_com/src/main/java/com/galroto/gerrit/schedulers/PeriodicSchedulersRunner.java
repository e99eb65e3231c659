/*
 * Lifecycle listener that starts each PeriodicScheduler in the injected DynamicSet when the
 * lifecycle starts, and shuts each one down when it stops. MODULE registers the class as a
 * listener. Because the schedulers come from a DynamicSet, other modules can add their own without
 * changing this class.
 */
package com.galroto.gerrit.schedulers;

import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * LifecycleListener implementation that collects all available
 * {@link com.galroto.gerrit.schedulers.PeriodicScheduler}s and starts them.
 *
 */
@Singleton
public class PeriodicSchedulersRunner implements LifecycleListener {
    private final DynamicSet<PeriodicScheduler> periodicSchedulers;

    /**
     * Install this module to have start and stop called by the lifecycle manager.
     */
    public static final LifecycleModule MODULE = new LifecycleModule() {
        @Override
        protected void configure() {
            listener().to(PeriodicSchedulersRunner.class);
        }
    };

    @Inject
    public PeriodicSchedulersRunner(final DynamicSet<PeriodicScheduler> periodicSchedulers) {
        this.periodicSchedulers = periodicSchedulers;
    }

    public void start() {
        for(PeriodicScheduler scheduler : periodicSchedulers) {
            scheduler.start();
        }
    }

    public void stop() {
        // An exception thrown by one shutdown ends the loop, so the schedulers after it are not
        // shut down.
        for(PeriodicScheduler scheduler : periodicSchedulers) {
            scheduler.shutdown();
        }
    }
}
