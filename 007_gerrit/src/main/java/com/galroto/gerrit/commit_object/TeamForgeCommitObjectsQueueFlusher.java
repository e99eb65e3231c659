/*
 * Runs queue flushes on a thread pool that follows the Gerrit lifecycle. flush submits a
 * QueueFlusher that drains a TeamForgeCommitObjectsCachedQueue and passes each specification to a
 * CommitCreator. Requests made before start are parked in earlyBirdsRequests and replayed by start
 * once the pool exists. The started flag and the lock on earlyBirdsRequests coordinate flush with
 * start, and stop shuts the pool down and clears the flag.
 */
package com.galroto.gerrit.commit_object;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.UnmodifiableIterator;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForgeCommitObjectsQueueFlusher implements LifecycleListener {

    public static class Module extends LifecycleModule {
        
        @Override
        protected void configure() {
            listener().to(TeamForgeCommitObjectsQueueFlusher.class);            
        }
        
    }

    /**
     * Results meaning the update was not delivered; either one stops a flush and puts the
     * specifications not yet attempted back into the queue.
     */
    public static final Set<TeamForgeCommitObjectHandler.OperationResult> ADD_TO_QUEUE = 
            EnumSet.of(TeamForgeCommitObjectHandler.OperationResult.TF_DOWN,
                    TeamForgeCommitObjectHandler.OperationResult.IGNORE_TF_DOWN);

    private static final Logger LOG = LoggerFactory.getLogger(
            TeamForgeCommitObjectsQueueFlusher.class); 
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Created only in start, and flush submits to it only after seeing started as true.
     */
    private ExecutorService queueFlushers;
    private final BlockingQueue<FlushRequest> earlyBirdsRequests = new LinkedBlockingQueue<FlushRequest>();
    
    @Inject
    TeamForgeCommitObjectsQueueFlusher() {
    }
    
    public void flush(final TeamForgeCommitObjectsCachedQueue queue,
            final CommitCreator creator) {
        // Checking started and parking the request under the same lock that start holds keeps a
        // request from being parked after start has drained the list, where it would never run.
        synchronized (earlyBirdsRequests) {
            if (!started.get()) {
                try {
                    earlyBirdsRequests.put(new FlushRequest(queue, creator));
                } catch (InterruptedException e) {
                    LOG.warn("This should never happend :)", e);
                }
                return;
            }
        }
        queueFlushers.execute(
            queue.new QueueFlusher() {
                
                @Override
                protected void flushQueue(
                        ImmutableList<TeamForgeCommitObjectHandler.UpdateCommitSpecification> commitsToUpdate) {
                    // An empty drain sends nothing to the creator.
                    if (commitsToUpdate.isEmpty()) {
                        return;
                    }
                    // Specifications go to the creator one at a time in list order. When a result
                    // is in ADD_TO_QUEUE, the iterator's remaining entries are copied back into
                    // the cache and the loop ends. For example, with five entries and TF_DOWN on
                    // the second, entries three to five are written back.
                    for (UnmodifiableIterator<TeamForgeCommitObjectHandler.UpdateCommitSpecification> commitSpecIt = 
                            commitsToUpdate.iterator(); commitSpecIt.hasNext();) {
                        if (ADD_TO_QUEUE.contains(
                                creator.createCommit(commitSpecIt.next()).result)) {
                            queue.addToCache(Lists.newArrayList(commitSpecIt));
                            break;
                        }
                    }
                }
            });
    }

    @Override
    public void start() {
        // The pool is created before started is set, so any flush that sees started as true finds
        // the pool ready.
        this.queueFlushers = Executors.newCachedThreadPool();
        synchronized (earlyBirdsRequests) {
            // started is set before draining so that the flush calls below go straight to the pool
            // instead of parking the request again. The lock is reentrant, so calling flush while
            // holding it does not block.
            started.set(true);
            try {
                while (!earlyBirdsRequests.isEmpty()) {
                    final FlushRequest request = earlyBirdsRequests.take();
                    flush(request.queue, request.creator);
                }
            } catch (InterruptedException e) {
                LOG.warn("This should never happen too :)", e);
            }
        }
    }

    @Override
    public void stop() {
        // Nothing to shut down if start never ran.
        if (!started.get()) {
            return;
        }
        try {
            // shutdownNow interrupts running flushes and drops those still waiting, and
            // awaitTermination then waits up to 15 minutes for the running ones to end.
            queueFlushers.shutdownNow();
            if (!queueFlushers.awaitTermination(15, TimeUnit.MINUTES)) {
                LOG.info("Timeout waiting for TF CO creations to be finished");
            }
        } catch (InterruptedException e) {
            LOG.warn("Interrupted waiting for TF CO creations to be finished");
        } finally {
            // Cleared in finally so the flag resets even when the wait is interrupted; later flush
            // calls are then parked again.
            started.set(false);
        }
    }


    private static class FlushRequest{
        
        public final TeamForgeCommitObjectsCachedQueue queue;
        public final TeamForgeCommitObjectsQueueFlusher.CommitCreator creator;

        FlushRequest(TeamForgeCommitObjectsCachedQueue queue, CommitCreator creator) {
            this.queue = queue;
            this.creator = creator;
        }        
    }
    

    /**
     * Performs the update for one specification, and the result field of the response decides
     * whether the flush goes on.
     */
    public interface CommitCreator {
        public TeamForgeCommitObjectHandler.OperationResponse createCommit(TeamForgeCommitObjectHandler.UpdateCommitSpecification commitSpecification);
    }
}
