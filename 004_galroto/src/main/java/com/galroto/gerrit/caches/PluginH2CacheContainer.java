/*
 * Treats a persisted Cache<String, Value> as a store of numbered entries: values get keys "0",
 * "1", ... from a shared counter, and reads take entries out again. addToCache assigns keys and
 * stores. getAndInvalidate and getIfPresent remove single entries, and getAllAndInvalidate drains
 * everything in key order and resets the counter. The counter is rebuilt lazily from the stored
 * entries on first use, and every step that reads or advances it holds the lock on the wrapped
 * cache object. Operations that would bypass key assignment, such as put, putAll and get with a
 * loader, throw UnsupportedOperationException.
 */
package com.galroto.gerrit.caches;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gerrit.server.cache.PersistentCache;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginH2CacheContainer<Value extends Serializable> implements
		Cache<String, Value> {
	private final static Logger LOG = LoggerFactory
			.getLogger(PluginH2CacheContainer.class);

	/**
	 * Declares the backing cache as persisted, with String keys, values of clazz and a maximum
	 * weight of maxValue.
	 */
	public static <Value extends Serializable> PluginCacheInitializer.PluginCacheModule module(
			final Class<Value> clazz, final String cacheName,
			final Integer maxValue) {
		return new PluginCacheInitializer.PluginCacheModule() {
			@Override
			protected void configure() {
				persist(cacheName, String.class, clazz).maximumWeight(maxValue);
			}
		};
	}

	/**
	 * The class-loader wrapper returned by the initializer. It is also the monitor for all counter
	 * work.
	 */
	protected final Cache<String, Value> cache;
	/**
	 * Next key to assign; null until the first getCounter call rebuilds it.
	 */
	protected AtomicInteger noOfEntries;

	public PluginH2CacheContainer(PluginCacheInitializer cacheInitializer,
			String cacheName, Class<Value> clazz) {
		// Registers this container, not the inner cache, as the cache Gerrit sees under cacheName,
		// so Gerrit-side calls reach the overrides below.
		this.cache = cacheInitializer.getCache(cacheName, String.class, clazz,
				this);
	}

	/**
	 * Holding the lock stops a drain from resetting the counter between taking a key and storing.
	 */
	public String addToCache(Value value) {
		synchronized (cache) {
			String key = String.valueOf(getCounter().getAndIncrement());
			cache.put(key, value);
			return key;
		}
	}

	/**
	 * Keys are taken in the collection's iteration order, and the returned LinkedHashMap keeps
	 * that order. For example, counter 5 and three values give "5", "6" and "7", leaving the
	 * counter at 8. An empty collection assigns nothing and stores an empty map.
	 */
	public LinkedHashMap<String, Value> addToCache(Collection<Value> values) {
		LinkedHashMap<String, Value> valuesMap = Maps.newLinkedHashMap();
		synchronized (cache) {
			for (Value value : values) {
				valuesMap.put(String.valueOf(getCounter().getAndIncrement()),
						value);
			}
			cache.putAll(valuesMap);
		}
		return valuesMap;
	}

	/**
	 * Probes every key from 0 up to the counter and skips gaps left by earlier single removals. It
	 * then empties the cache and resets the counter while still holding the lock, so no add can
	 * slip in between the read and the reset.
	 */
	public ImmutableList<Value> getAllAndInvalidate() {
		LinkedList<Value> values = Lists.newLinkedList();
		synchronized (cache) {
			int entriesCount = getCounter().get();
			for (int entry = 0; entry < entriesCount; entry++) {
				Value value = cache.getIfPresent(String.valueOf(entry));
				if (value != null) {
					values.add(value);
				}
			}
			cleanUp();
		}
		ImmutableList<Value> result = ImmutableList.copyOf(values);
		return result;
	}

	/**
	 * An absent or already removed key yields Optional.absent() and changes nothing.
	 */
	public Optional<Value> getAndInvalidate(String key) {
		Value value = cache.getIfPresent(key);
		if (value != null) {
			cache.invalidate(key);
			return Optional.of(value);
		}
		return Optional.absent();
	}

	@Override
	public ConcurrentMap<String, Value> asMap() {
		return cache.asMap();
	}

	/**
	 * Unlike the usual Cache.cleanUp, this removes every entry and sets the counter back to 0, so
	 * the next key assigned is "0".
	 */
	@Override
	public void cleanUp() {
		synchronized (cache) {
			getCounter().set(0);
			cache.invalidateAll();
			cache.cleanUp();
		}
	}

	@Override
	public Value get(String arg0, Callable<? extends Value> arg1)
			throws ExecutionException {
		// Always throws; the return is never reached.
		throwUnsupportedOperaiton("get");
		return null;
	}

	@Override
	public ImmutableMap<String, Value> getAllPresent(Iterable<?> arg0) {
		throwUnsupportedOperaiton("getAllPresent");
		return null;
	}

	@Override
	public Value getIfPresent(Object arg0) {
		// Reading through this method also removes the entry, so a second call with the same key
		// returns null. A null key throws NullPointerException from toString.
		Optional<Value> value = this.getAndInvalidate(arg0.toString());
		return value.isPresent() ? value.get() : null;
	}

	@Override
	public void invalidate(Object arg0) {
		this.getAndInvalidate(arg0.toString());
	}

	@Override
	public void invalidateAll() {
		// Same as cleanUp, so the key counter restarts too.
		cleanUp();
	}

	@Override
	public void invalidateAll(Iterable<?> arg0) {
		throwUnsupportedOperaiton("invalidateAll with Iterable");
	}

	@Override
	public void put(String arg0, Value arg1) {
		throwUnsupportedOperaiton("put");
	}

	@Override
	public void putAll(Map<? extends String, ? extends Value> arg0) {
		throwUnsupportedOperaiton("putAll");
	}

	@Override
	public long size() {
		return cache.size();
	}

	@Override
	public CacheStats stats() {
		return cache.stats();
	}

	/**
	 * Method must be wrapped inside synchronized block as this method has side
	 * effect and should be called as last method in method invocation chain
	 * under mutex.
	 * 
	 * @return this.noOfEntries
	 */
	protected AtomicInteger getCounter() {
		// The first call recovers the counter by probing "0", "1", ... until every stored entry
		// is found. Stored keys "0", "1" and "3" give 4, so keys after a gap are not
		// overwritten.
		synchronized (cache) {
			if (noOfEntries != null) {
				return noOfEntries;
			}
			// The wrapped cache implements PersistentCache, so its disk entry count bounds the
			// probe. Each key found lowers stored, and an empty store leaves the counter at 0.
			long stored = ((PersistentCache) cache).diskStats().size();
			int entriesCount = 0;
			for (; entriesCount < Integer.MAX_VALUE && stored > 0; entriesCount++) {
				if (cache.getIfPresent(String.valueOf(entriesCount)) != null) {
					stored--;
				}
			}
			if (entriesCount >= Integer.MAX_VALUE) {
				// Shall never happened
				RuntimeException ex = new RuntimeException("Maximum no of "
						+ "entries exceeded Integer.MAX_VALUE. Additional "
						+ "objects will not be cached.");
				LOG.error("This should never happened", ex);
				throw ex;
			}
			// Cached in the field, so later calls return this same counter without probing again.
			noOfEntries = new AtomicInteger(entriesCount);
			return noOfEntries;
		}

	}

	/**
	 * Always throws, so callers' statements after it never run.
	 */
	void throwUnsupportedOperaiton(String operation)
			throws UnsupportedOperationException {
		String msg = String.format("Unsupported operation: %s", operation);
		throw new UnsupportedOperationException(msg);
	}
}
