/*
 * Wraps an H2CacheImpl so that reads run with a given class loader installed as the thread context
 * loader, while writes, invalidation, statistics and the map view delegate directly. Instances
 * come from the assisted-inject Factory that PluginCacheInitializer installs in its injector.
 */
package com.galroto.gerrit.caches;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableMap;
import com.google.gerrit.server.cache.PersistentCache;
import com.google.gerrit.server.cache.h2.H2CacheImpl;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

/**
 * Wrapper for h2 cache that reads data with the class loader provided while initializing. The thread's
 * context class loader ({@link Thread#getContextClassLoader()}) is temporarily replaced by that class
 * loader while values are read from the underlying cache.
 */
public class H2CacheWithClassLoader<K, V> implements Cache<K, V>, PersistentCache {
  /**
   * Backing cache that receives every call.
   */
  private final H2CacheImpl<K, V> h2Cache;
  /**
   * Installed around reads; the swap only matters when h2.useThreadContextClassLoader is enabled,
   * which PluginCacheInitializer checks at startup.
   */
  private final ClassLoader loader;


  @Inject
  H2CacheWithClassLoader(@Assisted final H2CacheImpl<K, V> h2Cache,
      @Assisted final ClassLoader loader) {
    super();
    this.h2Cache = h2Cache;
    this.loader = loader;
  }

  @Override
  @Nullable
  public V getIfPresent(final Object key) {
    // The previous loader is saved first and restored in finally, so the thread gets its own
    // loader back even when the read throws.
    final ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(loader);
    try {
      return h2Cache.getIfPresent(key);
    } finally {
      Thread.currentThread().setContextClassLoader(oldLoader);
    }
  }

  @Override
  public V get(K key, Callable<? extends V> valueLoader) throws ExecutionException {
      // Like the other reads, this one runs under the plugin class loader.
      final ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(loader);
      try {
        return h2Cache.get(key, valueLoader);
      } finally {
        Thread.currentThread().setContextClassLoader(oldLoader);
      }
    }

  @Override
  public ImmutableMap<K, V> getAllPresent(Iterable<?> keys) {
    final ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(loader);
    try {
      return h2Cache.getAllPresent(keys);
    } finally {
      Thread.currentThread().setContextClassLoader(oldLoader);
    }
  }

  /**
   * Writes run with the caller's context loader unchanged.
   */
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
    // Reads through the returned map go straight to the backing cache, without the loader swap.
    return h2Cache.asMap();
  }

    @Override
    public void cleanUp() {
        h2Cache.cleanUp();
    }

    public static interface Factory {
    H2CacheWithClassLoader<?, ?> create(H2CacheImpl<?, ?> h2Cache, ClassLoader loader);
  }

}
