/*
 * Buffers ref-update events for a single background worker that creates commit objects. Each event
 * is first stored in a persistent cache under a key the cache returns, then queued with a
 * Callback; the worker calls processed() to remove that cache entry. On start, the worker is
 * submitted to a single-thread executor and any entries still in the cache are queued again. On
 * stop, pending queue items are dropped and a terminate sentinel is queued before the executor
 * shuts down.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.workers.ExecutorLifecycleListener;
import com.galroto.gerrit.workers.NamedThreadsFactory;
import com.google.common.collect.ImmutableMap;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

@Singleton
public class GerritRevUpdatesCacheHandler extends ExecutorLifecycleListener {

    public static class Module extends LifecycleModule {
        @Override
        protected void configure() {
            listener().to(GerritRevUpdatesCacheHandler.class);
        }
    }

    /**
     * Inner (non-static) class, so processed() reaches the enclosing handler's cache provider.
     */
    public class Callback {
        public final GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event;
        private final String key;

        protected Callback(final String key, final GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event) {
            this.key = key;
            this.event = event;
        }

        public void processed() {
            // Removing the entry once it is handled keeps the event from being replayed on the
            // next start.
            cacheProvider.get().getAndInvalidate(key);
        }
    }

    private final Provider<GerritRevUpdatesCachedQueue> cacheProvider;
    /**
     * Unbounded queue shared with the worker, which receives this same instance in start.
     */
    private final LinkedBlockingQueue<Callback> updates;
    private final TeamForgeCommitObjectAsyncCreator.Factory creatorFactory;

    @Inject
    GerritRevUpdatesCacheHandler(final Provider<GerritRevUpdatesCachedQueue> cacheProvider,
            final TeamForgeCommitObjectAsyncCreator.Factory creatorFactory) {
        this.cacheProvider = cacheProvider;
        this.creatorFactory = creatorFactory;
        updates = new LinkedBlockingQueue<Callback>();
    }

    public void handleUpdateEvent(final RefUpdatedEvent event) {
        handleUpdateEvent(new GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent(event));
    }

    @Override
    public void start() {
        super.start();
        // The worker is submitted before the replay loop, so replayed events can be taken as soon
        // as they are queued.
        executor.execute(creatorFactory.create(updates));
        final ImmutableMap<String, GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent> values =
                cacheProvider.get().getAll();
        // Each cached event is re-cached and queued through handleUpdateEvent, and then the entry
        // read here is invalidated by its old key.
        for (Map.Entry<String, GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent> value : values.entrySet()) {
            // Add the cached entity to the queue
            handleUpdateEvent(value.getValue());
            // Remove the cached entry
            cacheProvider.get().getAndInvalidate(value.getKey());
        }
    }

    @Override
    public void stop() {
        // Clearing drops queued callbacks without calling processed(), so their cache entries
        // remain and are replayed on the next start.
        this.updates.clear();
        // The sentinel event under the placeholder key "-1" is queued after the clear, so it is
        // the item the worker finds next.
        this.updates.offer(new Callback("-1", TeamForgeCommitObjectAsyncCreator.TERMINATE_EVENT));
        super.stop();
    }

    /**
     * Handle the update event by caching it and queueing it for processing
     *
     * @param event the update event
     */
    public void handleUpdateEvent(final GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event) {
        // The event is cached before it is queued, so it is persisted before the worker can see
        // it.
        final String key = cacheProvider.get().addToCache(event);
        this.updates.offer(new Callback(key, event));
    }

    @Override
    protected ExecutorService createExecutor() {
        // One thread means queued events are consumed by a single worker in queue order.
        return Executors.newSingleThreadExecutor(new NamedThreadsFactory("TeamForge-CommitObject queue handler"));
    }

}
