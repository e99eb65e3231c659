package com.galroto.gerrit.caches;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gerrit.server.cache.PersistentCache;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container storing values in a plugin h2 cache under sequentially numbered keys.
 */

public class PluginH2CacheContainer<Value extends Serializable> {
  private static final Logger LOG = LoggerFactory.getLogger(PluginH2CacheContainer.class);

  protected final Cache<String, Value> cache;

  /**
   * Next key to hand out. It stays null until getCounter first recovers it from the cache, so
   * reach it through getCounter.
   */
  protected AtomicInteger noOfEntries;

  public static <Value extends Serializable> PluginCacheInitializer.PluginCacheModule module(final Class<Value> clazz, final String cacheName, final Integer maxValue) {
    return new PluginCacheInitializer.PluginCacheModule() {

      @Override
      protected void configure() {
        persist(cacheName, String.class, clazz).maximumWeight(maxValue
            .intValue());
      }
    };
  }

  public PluginH2CacheContainer(PluginCacheInitializer cacheInitializer, String cacheName, Class<Value> clazz) {
    this.cache = cacheInitializer.getCache(cacheName, String.class, clazz, getClass().getClassLoader());
  }

  /**
   * Holding the lock keeps invalidateAll from running between taking the key and storing the value.
   */
  public String addToCache(final Value value) {
    synchronized (cache) {
      // Keys are decimal counter values, for example "0", "1", "2".
      final String key = String.valueOf(getCounter().getAndIncrement());
      cache.put(key, value);
      return key;
    }
  }

  public LinkedHashMap<String, Value> addToCache(
      final Collection<Value> values) {
    final LinkedHashMap<String, Value> valuesMap = Maps.newLinkedHashMap();
    // Holding the lock gives a batch consecutive keys and keeps invalidateAll from running in
    // between.
    synchronized (cache) {
      for (Value value : values) {
        valuesMap.put(String.valueOf(getCounter().getAndIncrement()), value);
      }
      cache.putAll(valuesMap);
    }
    return valuesMap;
  }

  public ImmutableList<Value> invalidateAll() {
    LinkedList<Value> values = Lists.newLinkedList();
    synchronized (cache) {
      int entriesCount = getCounter().get();
      // Scans keys "0" up to the counter; keys already removed are skipped.
      for (int entry = 0; entry < entriesCount; entry++) {
        Value value = cache.getIfPresent(String.valueOf(entry));
        if (value != null) {
          values.add(value);
        }
      }
      // getCounter above has already ensured noOfEntries is non-null.
      noOfEntries.set(0);
      cache.invalidateAll();
        cache.cleanUp();
    }
    final ImmutableList<Value> result = ImmutableList.copyOf(values);
    return result;
  }

  public Optional<Value> invalidate(final String key) {
    final Value value = cache.getIfPresent(key);
    if(value != null) {
      cache.invalidate(key);
      return Optional.of(value);
    }
    return Optional.absent();
  }

  /**
   * On the first call the counter is rebuilt by probing keys from "0" until every stored entry is
   * found. With "0", "1" and "3" present, it starts at 4, after the highest key.
   */
  protected AtomicInteger getCounter() {
    synchronized (cache) {
      if(noOfEntries != null) {
        // if no of entries is available return it
        return noOfEntries;
      }
      long stored = ((PersistentCache) cache).diskStats().size();
      int entriesCount = 0;
      while (entriesCount < Integer.MAX_VALUE && stored > 0) {
        // count down the stored entries as their keys are found
        if (cache.getIfPresent(String.valueOf(entriesCount++)) != null) {
          stored--;
        }
      }
      // The loop stops at Integer.MAX_VALUE, so this is reached only when a stored key is the
      // last one below it.
      if(entriesCount >= Integer.MAX_VALUE) {
        // no free key is left below Integer.MAX_VALUE, throw exception
        final RuntimeException ex = new RuntimeException("Maximum no of entries exceeded Integer.MAX_VALUE. Additional objects will not be cached.");
        LOG.error("This should never happened", ex);
        throw ex;
      }
      noOfEntries = new AtomicInteger(entriesCount);
      return noOfEntries;
    }
  }

}
