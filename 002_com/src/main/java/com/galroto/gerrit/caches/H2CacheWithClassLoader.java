/*
 * Wraps a Gerrit H2CacheImpl as a Guava LoadingCache and PersistentCache. Around every read it
 * sets the thread context class loader to the given loader, and it puts the caller's loader back
 * in a finally block, even when the read throws. Writes, invalidation, size, stats, diskStats,
 * asMap and cleanUp delegate straight to the H2 cache. Instances come from the assisted Factory,
 * which PluginCacheInitializer installs and calls with the plugin's class loader. Guava's
 * AbstractLoadingCache builds getUnchecked and getAll on get(K), so those run under the given
 * loader too.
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
        H2CacheWithClassLoader<?, ?> create(H2CacheImpl<?, ?> cache, ClassLoader loader);
    }

    private final H2CacheImpl<K, V> h2Cache;
    /**
     * Installed on the calling thread only for the length of each read call.
     */
    private final ClassLoader loader;

    @Inject
    H2CacheWithClassLoader(@Assisted H2CacheImpl<K, V> h2Cache, @Assisted ClassLoader loader) {
        this.h2Cache = h2Cache;
        this.loader = loader;
    }

    @Nullable
    @Override
    public V getIfPresent(Object key) {
        // The previous loader is saved first so the finally block can restore it. Otherwise the
        // calling thread would keep the plugin loader after this call returns.
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return h2Cache.getIfPresent(key);
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }

    @Override
    public V get(K key, Callable<? extends V> valueLoader) throws ExecutionException {
        // This may read the stored value, so the plugin loader is set for it; the put,
        // invalidate and asMap calls below run under the caller's context class loader.
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return h2Cache.get(key, valueLoader);
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }

    @Override
    public ImmutableMap<K, V> getAllPresent(Iterable<?> keys) {
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return h2Cache.getAllPresent(keys);
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }

    @Override
    public void put(K key, V value) {
        h2Cache.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        h2Cache.putAll(m);
    }

    @Override
    public void invalidate(Object key) {
        h2Cache.invalidate(key);
    }

    @Override
    public void invalidateAll(Iterable<?> keys) {
        h2Cache.invalidateAll(keys);
    }

    @Override
    public void invalidateAll() {
        h2Cache.invalidateAll();
    }

    @Override
    public long size() {
        return h2Cache.size();
    }

    @Override
    public CacheStats stats() {
        return h2Cache.stats();
    }

    @Override
    public DiskStats diskStats() {
        return h2Cache.diskStats();
    }

    @Override
    public ConcurrentMap<K, V> asMap() {
        return h2Cache.asMap();
    }

    @Override
    public void cleanUp() {
        h2Cache.cleanUp();
    }

    /**
     * Uses the same loader switch as the other reads; a miss is filled by whatever loader the H2
     * cache was built with.
     */
    @Override
    public V get(K key) throws ExecutionException {
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return h2Cache.get(key);
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }
}
