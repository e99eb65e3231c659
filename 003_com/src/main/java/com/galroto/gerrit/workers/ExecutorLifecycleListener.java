/*
 * Base class for lifecycle listeners that each own one executor. start builds the executor through
 * the subclass's createExecutor and then sets the started flag. stop shuts the executor down. The
 * flag makes stop do nothing before start or when it is called again.
 */
package com.galroto.gerrit.workers;

import com.google.gerrit.extensions.events.LifecycleListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExecutorLifecycleListener implements
        LifecycleListener {
    private static final Logger LOG = LoggerFactory.getLogger(
            ExecutorLifecycleListener.class);
    protected final AtomicBoolean started = new AtomicBoolean(false);
    protected ExecutorService executor;

    @Override
    public void start() {
        executor = createExecutor();

        started.set(true);
    }

    protected abstract ExecutorService createExecutor();

    @Override
    public void stop() {
        if (!started.get()) {
            return;
        }

        try {
            // shutdownNow interrupts running tasks and drops queued ones. The wait that follows
            // gives them up to 15 minutes to finish.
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
}
