/*
 * Persistent queue of pending TeamForge commit-update specifications, stored with String keys in
 * the plugin cache named by CACHE_NAME. MODULE registers the cache with Gerrit, module() builds
 * the plugin cache module, and the injected constructor binds the container to the same name and
 * value type. QueueFlusher drains the queue: run takes every entry while invalidating the cache
 * and hands the list to a subclass's flushQueue.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.PersistentCacheInitializer;
import com.galroto.gerrit.caches.GerritVisiblePersistentCacheModule;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.galroto.gerrit.caches.PluginH2CacheContainer;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeCommitObjectsCachedQueue extends PluginH2CacheContainer<TeamForgeCommitObjectHandler.UpdateCommitSpecification> {
    
    /**
     * MODULE, module() and the constructor all pass this name, and all three must use the same one
     * to address a single cache.
     */
    static final String CACHE_NAME = "tf_co_persistent_queue";

    public static final GerritVisiblePersistentCacheModule MODULE = new GerritVisiblePersistentCacheModule() {
        
        @Override
        protected void configure() {
            cache(CACHE_NAME, String.class, TeamForgeCommitObjectHandler.UpdateCommitSpecification.class);
            
        }
        
    };
    
    @Inject
    TeamForgeCommitObjectsCachedQueue(PersistentCacheInitializer cacheInitializer) {
        super(cacheInitializer, CACHE_NAME, TeamForgeCommitObjectHandler.UpdateCommitSpecification.class);
    }

    public static PluginCacheInitializer.PluginCacheModule module() {
        return PluginH2CacheContainer.module(TeamForgeCommitObjectHandler.UpdateCommitSpecification.class,
                CACHE_NAME, Integer.MAX_VALUE);
    }

    /**
     * Inner, non-static class, so each instance is tied to one queue and is created with queue.new
     * QueueFlusher(). Entries taken in run are gone from the cache unless flushQueue adds them
     * back.
     */
    public abstract class QueueFlusher implements Runnable {
        
        @Override
        public void run() {
            flushQueue(TeamForgeCommitObjectsCachedQueue.this.getAllAndInvalidate());
        }

        protected abstract void flushQueue(ImmutableList<TeamForgeCommitObjectHandler.UpdateCommitSpecification> commitsToUpdate);
    }
       

}
