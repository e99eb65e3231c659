package com.galroto.gerrit.concurrency;

import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

/**
 * Base for Guava thread services. While the service runs, the thread is named prefix +
 * serviceName(); on shutdown the old name is restored.
 */
abstract class AbstractService extends AbstractExecutionThreadService {

    private String oldName;
    private final String threadNamePrefix;

    AbstractService(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    /**
     * Add service name to the thread name.
     *
     * @throws Exception
     */
    @Override
    protected void startUp() throws Exception {
        final Thread thread = Thread.currentThread();
        // The name is saved so shutDown can restore it; startUp, run and shutDown all run on the
        // same thread.
        oldName = thread.getName();
        thread.setName(threadNamePrefix + serviceName());
    }

    /**
     * Revert the thread name to its original name.
     *
     * @throws Exception
     */
    @Override
    protected void shutDown() throws Exception {
        Thread.currentThread().setName(oldName);
    }

    /**
     * Overrides {@link AbstractExecutionThreadService#executor()} to use
     * the direct executor.
     *
     * @return an {@link java.util.concurrent.Executor} that will execute runnables inline.
     */
    @Override
    protected Executor executor() {
        // With the direct executor, startAsync runs startUp, run and shutDown inline on the
        // caller's thread and returns only when they finish. The caller's thread is the one
        // renamed.
        return MoreExecutors.directExecutor();
    }
}
