/*
 * Base for plugin lifecycle listeners that own an executor. start builds the executor through the
 * subclass's createExecutor and sets the started flag. stop runs only after a successful start. It
 * interrupts running tasks, waits up to 15 minutes for them, and always clears the flag.
 */
package com.galroto.gerrit.workers;

import com.google.gerrit.extensions.events.LifecycleListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle listener that holds an executor and
 * manages its lifetime with the plugin
 *
 */
public abstract class ExecutorLifecycleListener implements LifecycleListener {
    private static final Logger LOG = LoggerFactory
            .getLogger(ExecutorLifecycleListener.class);

    /**
     * Set only after the executor is assigned, so stop never sees a started listener with no
     * executor.
     */
    protected final AtomicBoolean started = new AtomicBoolean(false);

    protected ExecutorService executor;

    @Override
    public void start() {
        executor = createExecutor();
        started.set(true);
    }

    @Override
    public void stop() {
        if (!started.get()) {
            return;
        }
        try {
            // shutdownNow interrupts running tasks and drops queued ones. A timeout or interrupt
            // while waiting is only logged.
            executor.shutdownNow();
            if (!executor.awaitTermination(15, TimeUnit.MINUTES)) {
                LOG.info("Timeout waiting for threads to be finished");
            }
        } catch (InterruptedException e) {
            LOG.warn("Interrupted waiting for threads to be finished");
        } finally {
            started.set(false);
        }
    }

    protected abstract ExecutorService createExecutor();

}
