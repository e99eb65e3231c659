/*
 * Turns the plugin H2 cache into a ring of maxValue slots keyed "0" to maxValue-1. The tail, held
 * in noOfEntries, is the next slot to write, and the head is the oldest live slot. Both are
 * mirrored into CacheParameters under cacheName_head and cacheName_tail, so the ring resumes where
 * it stopped after a restart. getCounter restores or initializes them and wraps the tail to 0 at
 * maxValue; the add methods advance the tail, and invalidate and getAll walk from head to tail,
 * all inside synchronized(cache).
 */
package com.galroto.gerrit.caches;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.inject.Provider;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache container with a fixed number of slots; head and tail positions are kept in {@link CacheParameters}
 * and old entries are overwritten once the cache is full.
 * @param <Value> {@link Serializable} value which will be cached.
 */
public class PluginRotatedH2CacheContainer<Value extends Serializable> extends PluginH2CacheContainer<Value>{

    private static final Logger LOG = LoggerFactory.getLogger(PluginRotatedH2CacheContainer.class);
    private final Provider<CacheParameters> paramsProvider;
    private final Integer maxValue;
    private final String headName;
    private final String tailName;


    public PluginRotatedH2CacheContainer(PluginCacheInitializer cacheInitializer, String cacheName, Class<Value> clazz,
            final Provider<CacheParameters> paramsProvider, final Integer maxValue) {
        super(cacheInitializer, cacheName, clazz);
        this.paramsProvider = paramsProvider;
        this.maxValue = maxValue;
        this.headName = cacheName + "_head";
        this.tailName = cacheName + "_tail";
    }

    @Override
    public String addToCache(final Value value) {
        String key = null;
        int head;
        int newTail;
        synchronized (cache) {
            // Runs first so that head and tail exist in CacheParameters before getHead, whose
            // Optional.get would otherwise throw, and so that noOfEntries is non-null below.
            getCounter();
            final boolean headTaken = cache.getIfPresent(String.valueOf(getHead())) != null;
            key = super.addToCache(value);
            setParameter(tailName, Integer.valueOf(noOfEntries.get()));
            head = getHead().intValue();
            newTail = noOfEntries.get();
            // Writing into the slot at head of a non-empty ring replaces the oldest entry, so head
            // moves on to the new tail.
            if (newTail - 1 == head && (head != 0 || headTaken)) {
                // Example with maxValue 3, after keys 0, 1 and 2 are written: the tail wraps to 0,
                // slot 0 is taken, the write lands there and the head moves from 0 to 1.
                setParameter(headName, Integer.valueOf(newTail % maxValue.intValue()));
            }
        }
        // Uses the head read before the update, so it logs on writes that overwrite a non-zero
        // head, for instance when the head goes from 1 to 2.
        if (head != 0 && newTail == head + 1) {
          LOG.info("Cache with: {} entries is full. Entries are going to be ovrwritten.", maxValue);
        }
        return key;
    }

    @Override
    public LinkedHashMap<String, Value> addToCache(final Collection<Value> values) {
        final int oldTail;
        final LinkedHashMap<String, Value> result;
        final int newTail;
        final int head;

        synchronized(cache) {
            oldTail = getCounter().get();
            // The base method calls getCounter for each value, so a batch wraps the tail to 0
            // mid-loop once it reaches maxValue.
            result = super.addToCache(values);
            setParameter(tailName, getCounter().get());
          newTail = getCounter().get();
            head = getHead().intValue();
        }

        // With maxValue 5, oldTail 3, head 0 and three values, 3 exceeds the 2 free slots and
        // newTail 1 exceeds head 0, so the message is logged.
        if ((newTail > head)
            && ((result.size() > maxValue.intValue() - oldTail)
            || (head > oldTail))) {
          LOG.info("Cache with: {} entries is full. Entries are going to be ovrwritten.", maxValue);
        }

        return result;
    }

    @Override
    public ImmutableList<Value> invalidateAll() {

        final ImmutableMap<String, Value> values;
        synchronized(cache) {
            // Reading and clearing under one lock keeps other writers from slipping in between the
            // two steps.
            values = getAll();
            clearCache();
        }
        return ImmutableList.copyOf(values.values());
    }

    /**
     * Returns live entries in ring order, oldest first, each keyed by its slot.
     */
    public ImmutableMap<String, Value> getAll() {

        final LinkedHashMap<String, Value> values = Maps.newLinkedHashMap();
        Value value;
        synchronized(cache) {
            // Reads noOfEntries directly when it is set, which avoids the wrap and tail write that
            // getCounter performs at maxValue.
            final int tail = noOfEntries != null ? noOfEntries.get() : getCounter().get();
            final int head = getHead().intValue();
            if(head < tail ) {
                for(int entry = head; entry < tail; entry++) {
                    value = cache.getIfPresent(String.valueOf(entry));
                    if(value != null) {
                        values.put(String.valueOf(entry), value);
                    }
                }
            } else {
                // Head equal to tail at 0 means an empty ring; otherwise, with maxValue 5, head 3
                // and tail 1, slots 3 and 4 are read, then slot 0.
                if(head != tail || head != 0) {
                    for(int entry = head; entry < maxValue.intValue(); entry++) {
                        value = cache.getIfPresent(String.valueOf(entry));
                        if(value != null) {
                            values.put(String.valueOf(entry), value);
                        }
                    }
                    for(int entry = 0; entry < tail; entry++) {
                        value = cache.getIfPresent(String.valueOf(entry));
                        if(value != null) {
                            values.put(String.valueOf(entry), value);
                        }
                    }
                }
            }
        }
        return ImmutableMap.copyOf(values);
    }

    @Override
    public Optional<Value> invalidate(final String key) {
        final Optional<Value> result;
        synchronized(cache) {
            result = super.invalidate(key);
            if(result.isPresent()) {
                final int tail = getCounter().get();
                if(!key.equals(String.valueOf(getHead()))) {
                    // Removing any other entry leaves head and tail in place.
                    return result;
                }
                // Head advances to the next stored entry, wrapping at maxValue, once the entry at
                // head was removed.
                int head = (getHead().intValue() + 1) % maxValue.intValue();
                // Skips slots that were already removed; reaching the tail means nothing is left
                // after the head.
                while(head != tail && cache.getIfPresent(String.valueOf(head)) == null) {
                    head = (head + 1) % maxValue.intValue();
                }
                if(tail == head) {
                    // An emptied ring is reset, so head and tail both return to 0.
                    clearCache();
                } else {
                    setParameter(headName, Integer.valueOf(head));
                }
            }
        }
        return result;
    }

  /**
   * Unlike the base class, the first call does not probe keys; it takes the tail stored in
   * CacheParameters, or sets head and tail to 0 when either is missing.
   */
  @Override
  protected AtomicInteger getCounter() {
    synchronized (cache) {
      if(noOfEntries != null) {
        // if no of entries is available return it
            if(maxValue.intValue() == noOfEntries.get()) {
                // cache is full, wrap the tail around to the beginning
                noOfEntries.set(0);
                setParameter(tailName, Integer.valueOf(0));
            }
        return noOfEntries;
      }
      Optional<Integer> head = paramsProvider.get().getParameter(headName);
      Optional<Integer> tail = paramsProvider.get().getParameter(tailName);
      if(!head.isPresent() || !tail.isPresent()) {
          // initialize head and tail
          setParameter(headName, Integer.valueOf(0));
          setParameter(tailName, Integer.valueOf(0));
          tail = Optional.of(Integer.valueOf(0));
      }

      noOfEntries = new AtomicInteger(tail.get());
      return noOfEntries;
    }
  }

    /**
     * Both callers run getCounter before reaching this, so noOfEntries is set; the parameters are
     * reset before the entries are dropped.
     */
    private void clearCache() {
        noOfEntries.set(0);
        setParameter(headName, Integer.valueOf(0));
        setParameter(tailName, Integer.valueOf(0));
        cache.invalidateAll();
        cache.cleanUp();
    }


    /**
     * Optional.get throws IllegalStateException when no head was ever stored, so getCounter must
     * run first.
     */
    private Integer getHead() {
        return paramsProvider.get().getParameter(headName).get();
    }

    /**
     * Asks the provider on every call instead of holding one CacheParameters instance.
     */
    private void setParameter(String param, Integer value){
        paramsProvider.get().setParameter(param, value);
    }
}
