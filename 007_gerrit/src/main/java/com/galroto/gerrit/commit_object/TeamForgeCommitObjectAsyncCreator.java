/*
 * A Runnable consumer that takes callbacks from a shared blocking queue and runs a
 * CommitObjectSpecificationCreator for each one on a single worker thread, limited to
 * processingTimeOut seconds. The loop ends when a callback carrying TERMINATE_EVENT arrives, or
 * when the thread is interrupted while waiting or while processing. callback.processed() runs
 * after success, timeout or any other exception, but not after an interruption, so an interrupted
 * item is not acknowledged.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.annotations.CommitProcessingTimeout;
import com.galroto.gerrit.workers.NamedThreadsFactory;
import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.UncheckedTimeoutException;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamForgeCommitObjectAsyncCreator implements Runnable {
    /**
     * SerializableGerritRevUpdateEvent does not override equals, so only this exact instance stops
     * the loop, not another snapshot built from a null event.
     */
    public static final GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent TERMINATE_EVENT =
            new GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent(null);

    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeCommitObjectAsyncCreator.class);

    private final CommitObjectSpecificationCreator.Factory specificationFactory;
    private final Long processingTimeOut;
    private final LinkedBlockingQueue<GerritRevUpdatesCacheHandler.Callback> updates;

    /**
     * Assisted factory: the queue is passed to each create call and the other dependencies are
     * injected.
     */
    public interface Factory {
        TeamForgeCommitObjectAsyncCreator create(LinkedBlockingQueue<GerritRevUpdatesCacheHandler.Callback> updates);
    }

    @Inject
    TeamForgeCommitObjectAsyncCreator(CommitObjectSpecificationCreator.Factory specificationFactory,
                                      @CommitProcessingTimeout Long processingTimeOut,
                                      @Assisted LinkedBlockingQueue<GerritRevUpdatesCacheHandler.Callback> updates) {
        this.specificationFactory = specificationFactory;
        this.processingTimeOut = processingTimeOut;
        this.updates = updates;
    }

    @Override
    public void run() {
        // A fresh executor is created for each run and shut down in the finally, whichever way the
        // loop exits.
        ExecutorService executor =
                Executors.newSingleThreadExecutor(new NamedThreadsFactory("TeamForge-CommitObject creation"));
        SimpleTimeLimiter limitedProcessor = new SimpleTimeLimiter(executor);
        try {
            LOG.debug("TFCO processor was started");

            boolean processed = true;
            do {
                // take() blocks until a callback is available, and processEvent returns false only
                // for the terminate sentinel.
                processed = processEvent(limitedProcessor, updates.take());
            } while (processed);

            LOG.debug("TFCO processor was finished");
        } catch (InterruptedException e) {
            LOG.debug("Exception was thrown while wait for RefUpdateEvent was in progress", e);

            return;
        } finally {
           executor.shutdownNow();
        }
    }

    private boolean processEvent(SimpleTimeLimiter limitedProcessor, GerritRevUpdatesCacheHandler.Callback callback) {
        if (TERMINATE_EVENT.equals(callback.event)) {
            LOG.debug("terminated");
            return false;
        }

        boolean processed = true;
        CommitObjectSpecificationCreator specCreator = specificationFactory.create(callback);
        try {
            // With amInterruptible set to true, a timeout interrupts the worker running the
            // creator and throws UncheckedTimeoutException.
            limitedProcessor.callWithTimeout(specCreator, processingTimeOut, TimeUnit.SECONDS, true);
        } catch (UncheckedTimeoutException e) {
            // A timed-out commit still counts as processed and is acknowledged below.
            LOG.error(
                    "Processing commit: {} in repository: {} timed-out after {}s. Commit was "
                            + "removed from processing queue.",
                    CommitObjectSpecificationCreator.formatCommit(callback), callback.event.project,
                    processingTimeOut);
        } catch (InterruptedException e) {
            LOG.error("Processing commit: {} in repository: {} was interrupted. Commit stays in processing"
                            + " queue.",
                    CommitObjectSpecificationCreator.formatCommit(callback), callback.event.project);
            // This is the only path that skips callback.processed().
            processed = false;
            // Restoring the interrupt flag makes the next updates.take() throw
            // InterruptedException, which ends run() even though this method returns true.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.warn(
                    String.format("Unknown exception was thrown while commit:"
                                    + " %s was processed in repository: %s. "
                                    + "Commit was removed from processing queue.",
                            CommitObjectSpecificationCreator.formatCommit(callback), callback.event.project), e);
        }

        if (processed) {
            callback.processed();
        }

        // Returns true for every callback except the sentinel, so the loop keeps taking items.
        return true;
    }
}
