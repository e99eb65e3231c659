package com.galroto.gerrit.workers;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.Semaphore;

/**
 * {@link Semaphore} provider that preserves one only semaphore per
 * unique key
 *
 * @param <K> key type
 */
public class SemaphoreProvider<K> {

    /**
     * There is no size limit or expiry, so each key's semaphore is kept for the provider's whole
     * life.
     */
    private final LoadingCache<K, Semaphore> semaphores;

    public SemaphoreProvider(final boolean fair) {
        semaphores = CacheBuilder.newBuilder().build(new CacheLoader<K, Semaphore>() {
            @Override
            public Semaphore load(K key) throws Exception {
                // One permit makes it a mutex; fair mode hands it out in arrival order.
                return new Semaphore(1, fair);
            }
        });
    }

    public Semaphore get(K key) {
        // The cache loads once per key, so concurrent callers with equal keys share one semaphore.
        return semaphores.getUnchecked(key);
    }
}
