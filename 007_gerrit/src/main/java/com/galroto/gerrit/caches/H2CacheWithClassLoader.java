/*
 * Wraps a persistent H2 cache so that every read runs with the thread's context class loader set
 * to a supplied loader, and the previous loader is put back afterwards. The single-key, bulk and
 * loader-backed lookups swap the loader around the delegated call. Writes, invalidation, size,
 * stats, disk stats, the map view and clean-up pass straight to the wrapped cache with no swap.
 * The wrapped cache and loader are fixed at construction and shared by all calls.
 */
package com.galroto.gerrit.caches;

import com.google.common.cache.AbstractLoadingCache;
import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableMap;
import com.google.gerrit.common.Nullable;
import com.google.gerrit.server.cache.PersistentCache;
import com.google.gerrit.server.cache.h2.H2CacheImpl;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

public class H2CacheWithClassLoader<K, V> extends AbstractLoadingCache<K, V> implements PersistentCache {
    
    public interface Factory {

        H2CacheWithClassLoader<?, ?> create(H2CacheImpl<?, ?> h2Cache, ClassLoader loader);
    }

    private final H2CacheImpl<K, V> h2Cache;
    private final ClassLoader loader;

    @Inject
    H2CacheWithClassLoader(@Assisted final H2CacheImpl<K, V> h2Cache,@Assisted final ClassLoader loader) {
        this.h2Cache = h2Cache;
        this.loader = loader;
    }

    @Nullable
    public V getIfPresent(Object key) {
        // The current loader is saved before the swap so the finally block can restore it even if
        // the lookup throws; without that, the caller's thread would keep the supplied loader for
        // any later work.
        ClassLoader oldLoader =Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return h2Cache.getIfPresent(key);
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }

    /**
     * Like get(key), this runs under the wrapped loader, as it may read a stored value.
     */
    public V get(K key, Callable<? extends V> valueLoader) throws ExecutionException {
        ClassLoader oldLoader =Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return h2Cache.get(key, valueLoader);
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }

    /**
     * Bulk lookup uses the same swap-and-restore pattern, so each value read for the given keys
     * sees the supplied loader.
     */
    public ImmutableMap<K, V> getAllPresent(Iterable<?> keys) {
        ClassLoader oldLoader =Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return h2Cache.getAllPresent(keys);
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }

    /**
     * Writes and the members below delegate directly and leave the thread's context loader
     * untouched.
     */
    public void put(K key, V value) {
        h2Cache.put(key,  value);
    }

    public void putAll(Map<? extends K, ? extends V> m) {
        h2Cache.putAll(m);
    }

    public void invalidate(Object key) {
        h2Cache.invalidate(key);
    }

    public void invalidateAll(Iterable<?> keys) {
        h2Cache.invalidateAll(keys);
    }

    public void invalidateAll() {
        h2Cache.invalidateAll();
    }

    public long size() {
        return h2Cache.size();
    }

    public CacheStats stats() {
        return h2Cache.stats();
    }

    /**
     * Satisfies PersistentCache by reporting the wrapped cache's on-disk statistics unchanged.
     */
    @Override
    public DiskStats diskStats() {
        return h2Cache.diskStats();
    }

    public ConcurrentMap<K, V> asMap() {
        return h2Cache.asMap();
    }

    public void cleanUp() {
        h2Cache.cleanUp();
    }

    /**
     * Single-key load follows the same pattern as the other reads; an ExecutionException from the
     * wrapped cache propagates after the loader is restored.
     */
    public V get(K key) throws ExecutionException {
        ClassLoader oldLoader =Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return h2Cache.get(key);
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }

}
