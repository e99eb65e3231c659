/*
 * Serves as a queue-like store of Serializable values in a persistent cache whose keys are the
 * decimal strings of a running counter. addToCache hands out keys "0", "1", "2"… from that
 * counter. Reads through getIfPresent, getAndInvalidate or getAllAndInvalidate also remove what
 * they return. The counter is held in memory, rebuilt lazily from the stored entries on first use,
 * and reset to zero by cleanUp. Counter updates and the multi-step operations lock on the wrapped
 * cache object. Arbitrary put, putAll, loader-backed get, getAllPresent and keyed bulk
 * invalidation throw UnsupportedOperationException.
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

public class PluginH2CacheContainer<Value extends Serializable> implements Cache<String, Value> {
    
    private static final Logger LOG = LoggerFactory.getLogger(PluginH2CacheContainer.class);
  
    /**
     * Also used as the lock for counter access and the compound add, drain and reset steps.
     */
    protected final Cache<String, Value> cache;
    
    /**
     * Next key to hand out. It stays null until getCounter rebuilds it or cleanUp sets it, so code
     * should go through getCounter rather than read this directly.
     */
    protected AtomicInteger noOfEntries;
    
    /**
     * Builds a module that registers a persisted cache named cacheName, with String keys and clazz
     * values, capped by maximumWeight(maxValue).
     */
    public static <Value extends Serializable> PluginCacheInitializer.PluginCacheModule module(
            final Class<Value> clazz,
            final String cacheName, final Integer maxValue) {
      return new PluginCacheInitializer.PluginCacheModule() {
        @Override
        protected void configure() {
          persist(cacheName, String.class, clazz).maximumWeight(maxValue);
        }
      };
    }
    
    public PluginH2CacheContainer(PluginCacheInitializer cacheInitializer, String cacheName, Class<Value> clazz) {
        // Passes itself to the initializer along with the name and types; the returned cache must
        // implement PersistentCache, or the cast in getCounter fails.
        cache = cacheInitializer.getCache(cacheName,String.class,clazz,this);
    }
    
        
    /**
     * Adds value to the cache.
     * 
     * @param value the value to add to cache.
     * @return key for the value.
     */
    public String addToCache(Value value) {
        // Key allocation and put share one lock, so two callers never get the same key. For
        // example, with the counter at 5, the value is stored under "5" and the counter becomes 6.
        synchronized (cache) {
            String key = String.valueOf(getCounter().getAndIncrement());
            cache.put(key, value);
            return key;
        }
    }
    
    
    /**
     * Adds values to the cache.
     * 
     * @param values we want to be added to cache.
     * @return map from key to value.
     */
    public LinkedHashMap<String , Value> addToCache(Collection<Value> values) {
        LinkedHashMap<String , Value> valuesMap = Maps.newLinkedHashMap();
        synchronized (cache) {
            // Keys are taken in the collection's iteration order, and the LinkedHashMap keeps that
            // order in the result. An empty collection yields an empty map and an empty putAll.
            for(Value value: values) {
                valuesMap.put(String.valueOf(getCounter().getAndIncrement()), value);
            }
            cache.putAll(valuesMap);
        }
        return valuesMap;
    }
    
    /**
     * Gets all records that are stored in cache and invalidates them.
     * 
     * @return all values that were stored in cache.
     */
    public ImmutableList<Value> getAllAndInvalidate() {
        LinkedList<Value> values = Lists.newLinkedList();
        synchronized (cache) {
            // Only keys below the counter are probed; absent keys are skipped. With the counter at
            // 3 and only "0" and "2" stored, the result is [value0, value2].
            int entriesCount = getCounter().get();
            for(int entry = 0; entry < entriesCount; ++entry) {
                Value value = cache.getIfPresent(String.valueOf(entry)) ;
                if(value != null) {
                    values.add(value);
                }
            }
            // Clears every entry and resets the counter to 0, so keys start again from "0" after a
            // drain.
            cleanUp();
        }
        ImmutableList<Value> result = ImmutableList.copyOf(values);
        return result;
    }
    
    /**
     * Gets entry from cache and invalidates it.
     * 
     * @param key identifies the cache record we want to extract.
     * @return value stored in cache.
     */
    public  Optional<Value> getAndInvalidate(String key) {
        // The read and the invalidate are two separate calls on the wrapped cache.
        Value value =  cache.getIfPresent(key);
        if(value !=null) {
            cache.invalidate(key);
            return Optional.of(value);
        }
        return Optional.<Value>absent();
    }

    @Override
    public ConcurrentMap<String, Value> asMap() {
        return cache.asMap();
    }

    @Override
    public void cleanUp() {
        synchronized (cache) {
            // On first use the counter is created at 0 rather than rebuilt by probing, since all
            // entries are removed right after.
            if(noOfEntries == null) {
                noOfEntries = new AtomicInteger(0);
            } else {
                noOfEntries.set(0);
            }
            cache.invalidateAll();
            cache.cleanUp();
        }
    }

    @Override
    public Value get(String key, Callable<? extends Value> valueLoader) throws ExecutionException {
        throwUnsupportedOperaiton("get");
        return null;
    }

    @Override
    public ImmutableMap<String, Value> getAllPresent(
            Iterable<?> keys) {
        throwUnsupportedOperaiton("getAllPresent");
        return null;
    }

    @Override
    public Value getIfPresent(Object key) {
        // Looking up a key also removes it from the cache; a null key throws NullPointerException
        // from toString.
        Optional<Value> value = getAndInvalidate(key.toString());
        return value.isPresent() ? value.get() : null;
    }

    @Override
    public void invalidate(Object key) {
        getAndInvalidate(key.toString());
    }

    @Override
    public void invalidateAll() {
        cleanUp();
    }

    @Override
    public void invalidateAll(Iterable<?> keys) {
        throwUnsupportedOperaiton("invalidateAll with Iterable");
    }

    @Override
    public void put(String key, Value value) {
       throwUnsupportedOperaiton("put");
    }

    @Override
    public void putAll(Map<? extends String, ? extends Value> map) {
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
    
    protected AtomicInteger getCounter() {
        // On first use the counter is rebuilt by probing "0", "1" and so on until every stored
        // entry is found. With "0", "1" and "3" present it starts at 4.
        synchronized (cache) {
            if(noOfEntries != null) {
                return noOfEntries;
            }
            // The number of entries on disk bounds the probe: the loop ends as soon as that many
            // keys have been found.
            long stored = ((PersistentCache) cache).diskStats().size();
            int entriesCount = 0;
            while(entriesCount < Integer.MAX_VALUE && stored > 0) {
               if (cache.getIfPresent(String.valueOf(entriesCount++)) != null) {
                   --stored;
               }
            }
            // The loop stops at Integer.MAX_VALUE only when a stored key is the last one below it.
            if(entriesCount >= Integer.MAX_VALUE) {
                RuntimeException ex = new RuntimeException("Maximum no of entries exceeded Integer.MAX_VALUE. Additional objects will not be cached.");
                LOG.error("This should never happened", ex);
                throw ex;
            }
            // Starts the counter one past the last key probed; with nothing stored on disk it
            // starts at 0.
            noOfEntries = new AtomicInteger(entriesCount);
            return noOfEntries;
        }
    }
    
    void throwUnsupportedOperaiton(String operation) throws UnsupportedOperationException {
        final String msg = String.format("Unsupported operation: %s", operation);
        throw new UnsupportedOperationException(msg);
    }

}
