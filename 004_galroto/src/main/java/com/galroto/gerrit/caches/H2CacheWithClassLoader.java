/*
 * Wraps a Gerrit H2 cache so that its read calls run with a chosen class loader as the thread's
 * context class loader. The loader is swapped in only around getIfPresent, both get variants and
 * getAllPresent, and the previous loader is restored in a finally block even when the call throws.
 * Writes, invalidation, sizes, stats and the map view pass straight to the wrapped cache.
 * PluginCacheInitializer builds instances through the assisted Factory and passes in the plugin's
 * own class loader.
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
	/**
	 * Assisted-inject factory that PluginCacheInitializer installs with FactoryModuleBuilder; both
	 * constructor arguments come from create, so nothing else is injected.
	 */
	public interface Factory {
		public H2CacheWithClassLoader<?, ?> create(H2CacheImpl<?, ?> mem,
				ClassLoader loader);
	}

	/**
	 * The cache that holds the entries; every operation ends up here.
	 */
	private final H2CacheImpl<K, V> h2Cache;
	/**
	 * Loader made current during reads. PluginCacheInitializer passes the plugin's class loader
	 * here.
	 */
	private final ClassLoader loader;

	@Inject
	H2CacheWithClassLoader(@Assisted H2CacheImpl<K, V> h2Cache,
			@Assisted ClassLoader loader) {
		this.h2Cache = h2Cache;
		this.loader = loader;
	}

	@Override
	@Nullable
	public V getIfPresent(Object key) {
		// Saved first so the caller's context loader is put back exactly as it was, even on the
		// same thread after an exception.
		ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		try {
			return h2Cache.getIfPresent(key);
		} finally {
			Thread.currentThread().setContextClassLoader(oldLoader);
		}
	}

	/**
	 * Runs valueLoader under the plugin loader as well, because the wrapped get invokes it inside
	 * the swapped region.
	 */
	@Override
	public V get(K key, Callable<? extends V> valueLoader)
			throws ExecutionException {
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

	/**
	 * Writes and the remaining operations delegate without switching the loader.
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
		return h2Cache.asMap();
	}

	@Override
	public void cleanUp() {
		h2Cache.cleanUp();
	}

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
