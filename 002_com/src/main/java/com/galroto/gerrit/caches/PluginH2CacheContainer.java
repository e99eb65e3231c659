/*
 * Wraps a persistent Gerrit cache as a queue-like store whose keys are decimal counter strings
 * "0", "1", and so on. addToCache hands out the next counter value as the key, and reads such as
 * getIfPresent and getAndInvalidate remove whatever they return. The counter lives in noOfEntries
 * and is built lazily by getCounter from the entries already on disk, so keys carry on after those
 * that were persisted. Counter changes lock on the wrapped cache object, and cleanUp resets the
 * counter to 0 while emptying the cache. Direct put, putAll, loader-based get and bulk lookups
 * throw UnsupportedOperationException.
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

  private static final Logger LOG = LoggerFactory
      .getLogger(PluginH2CacheContainer.class);
  /**
   * The wrapped cache, which every method delegates to. It is also the lock object for all counter
   * changes, and the subclass locks on it too.
   */
  protected final Cache<String, Value> cache;
  /**
   * Next key to hand out. It stays null until getCounter first builds it, and the subclass reads
   * it directly after that.
   */
  protected AtomicInteger noOfEntries;

  /**
   * Returns a module that registers cacheName as a persistent cache of String keys to clazz
   * values, with maxValue as its maximum weight. The constructor later asks the initializer for
   * the cache registered under the same name.
   */
  public static <Value extends Serializable> PluginCacheInitializer.PluginCacheModule module(final Class<Value> clazz,
      final String cacheName, final Integer maxValue) {
    return new PluginCacheInitializer.PluginCacheModule() {
      @Override
      protected void configure() {
        persist(cacheName, String.class, clazz).maximumWeight(maxValue);
      }
    };
  }

  /**
   * Passes this container to the initializer along with the name and types. The counter is not
   * read here; it is built on first use.
   */
  public PluginH2CacheContainer(final PluginCacheInitializer cacheInitializer,
      final String cacheName, final Class<Value> clazz) {
     this.cache = cacheInitializer
        .getCache(cacheName, String.class, clazz, this);

  }

  /**
   * Holding the lock makes taking the key and the put one step, relative to getAllAndInvalidate
   * and cleanUp, which reset the counter. Example: with the counter at 5, the value is stored
   * under "5" and the counter moves to 6.
   */
  public String addToCache(final Value value) {
    synchronized (cache) {
      String key = String.valueOf(getCounter().getAndIncrement());
      cache.put(key, value);
      return key;
    }
  }

  /**
   * Keys are consecutive and follow the iteration order of values, and the returned map keeps that
   * order. An empty collection leaves the counter unchanged and returns an empty map.
   */
  public LinkedHashMap<String, Value> addToCache(final Collection<Value> values) {
    LinkedHashMap<String, Value> valuesMap = Maps.newLinkedHashMap();
    synchronized (cache) {
      for (Value value : values) {
        valuesMap.put(String.valueOf(getCounter().getAndIncrement()), value);
      }
      cache.putAll(valuesMap);
    }
    return valuesMap;
  }

  /**
   * Scans keys "0" up to the counter minus one and skips those already removed, then empties the
   * cache and resets the counter. Results come back in key order. Example: with the counter at 3
   * and "1" already removed, the values of "0" and "2" are returned.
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
      // Done inside the same lock so that no add can land between the scan and the wipe, where it
      // would be deleted without being returned.
      cleanUp();
    }
    final ImmutableList<Value> result = com.google.common.collect.ImmutableList.copyOf(values);
    return result;
  }

  /**
   * Returns the value and removes it. An absent key gives Optional.absent and changes nothing. The
   * counter is not touched, so the freed key is not handed out again.
   */
  public Optional<Value> getAndInvalidate(final String key) {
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
   * Resets the counter along with the contents, so keys start again at "0".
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
  public Value get(final String key, final Callable<? extends Value> valueLoader)
      throws ExecutionException {
    throwUnsupportedOperaiton("get");
    return null;
  }

  public ImmutableMap<String, Value> getAllPresent(final Iterable<?> keys) {
    throwUnsupportedOperaiton("getAllPresent");
    return null;
  }

  /**
   * A lookup here consumes the entry: it is removed and returned, or null is returned when it is
   * absent. key must be non-null because toString is called on it.
   */
  @Override
  public Value getIfPresent(final Object key) {
    Optional<Value> value = getAndInvalidate(key.toString());
    return value.isPresent() ? value.get() : null;
  }

  /**
   * Uses the same removal path as getIfPresent and discards the value.
   */
  @Override
  public void invalidate(final Object key) {
    getAndInvalidate(key.toString());
  }

  @Override
  public void invalidateAll() {
    // Delegates to cleanUp so the counter is reset too.
    cleanUp();
  }

  public void invalidateAll(final Iterable<?> keys) {
    throwUnsupportedOperaiton("invalidateAll with Iterable");
  }

  @Override
  public void put(final String key, final Value value) {
    throwUnsupportedOperaiton("put");
  }

  @Override
  public void putAll(final Map<? extends String, ? extends Value> map) {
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
   * Builds the counter lazily by probing keys from "0" until every stored entry is found, so it
   * starts after the highest key, gaps included. With keys 0, 1 and 3 present, the counter starts
   * at 4.
   */
  protected AtomicInteger getCounter() {
    synchronized (cache) {
      if (noOfEntries != null) {
        return noOfEntries;
      }
      else {
        // Casts to PersistentCache to read the on-disk entry count. The wrapped cache must be one,
        // or this throws ClassCastException.
        long stored = ((PersistentCache) cache).diskStats().size();
        int entriesCount = 0;
        // Each probe increments entriesCount before checking, so when the last stored entry is
        // found the count stands one past its key.
        while ((entriesCount < Integer.MAX_VALUE) && (stored > 0)) {
          if (cache.getIfPresent(String.valueOf(entriesCount++)) != null) {
            --stored;
          }
        }

        // Reached only when a stored key is Integer.MAX_VALUE-1.
        if (entriesCount >= Integer.MAX_VALUE) {
          RuntimeException ex =
              new RuntimeException(
                  "Maximum no of entries exceeded Integer.MAX_VALUE. Additional objects will not be cached.");
          LOG.error("This should never happened", ex);
          throw ex;
        }

        noOfEntries = new AtomicInteger(entriesCount);
        return noOfEntries;
      }
    }
  }


  /**
   * Shared throw for every unsupported Cache method. The message names the operation.
   */
  void throwUnsupportedOperaiton(final String operation)
      throws UnsupportedOperationException {
     String msg =
        String.format("Unsupported operation: %s", operation);
    throw new UnsupportedOperationException(msg);
  }

}
