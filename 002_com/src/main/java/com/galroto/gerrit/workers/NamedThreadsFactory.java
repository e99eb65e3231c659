/*
 * Wraps the default thread factory and gives each thread it creates the same fixed name. All
 * threads of one executor share that name, with no number appended to tell them apart.
 */
package com.galroto.gerrit.workers;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * {@link ThreadFactory} implementation that creates named threads
 *
 */
public class NamedThreadsFactory implements ThreadFactory {

    private final ThreadFactory parent = Executors.defaultThreadFactory();
    private final String threadName;

    public NamedThreadsFactory(final String threadName) {
        this.threadName = threadName;
    }

    @Override
    public Thread newThread(final Runnable r) {
        Thread newThread = parent.newThread(r);
        newThread.setName(threadName);
        return newThread;
    }
}
