/*
 * Turns the counter-keyed container into a ring buffer of maxValue slots. Keys run from "0" to
 * maxValue-1 and then wrap, so new entries overwrite the oldest. Two integer parameters, named
 * after the cache with "_head" and "_tail" suffixes and kept through the CacheParameters provider,
 * hold the oldest slot and the next slot to write; getCounter seeds noOfEntries from the stored
 * tail. Adds and removals update these parameters under the lock on the wrapped cache. getAll
 * walks the slots from head to tail across the wrap, and cleanUp resets both to 0.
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

public class PluginRotatedH2CacheContainer<Value extends Serializable> extends
    PluginH2CacheContainer<Value> {

  private static final Logger LOG = LoggerFactory
      .getLogger(PluginRotatedH2CacheContainer.class);

  /**
   * Source of the persistent head and tail values. get is called on every access, so no instance
   * is kept.
   */
  private final Provider<CacheParameters> paramsProvider;
  /**
   * Number of slots in the ring. It is also the counter value at which getCounter wraps the tail
   * back to 0.
   */
  private final Integer maxValue;
  private final String headName;
  private final String tailName;

  public PluginRotatedH2CacheContainer(final PluginCacheInitializer cacheInitializer,
      final String cacheName, final Class<Value> clazz, final Provider<CacheParameters> paramsProvider, final Integer maxValue) {
    super(cacheInitializer, cacheName, clazz);
    this.paramsProvider = paramsProvider;
    this.maxValue = maxValue;
    this.headName = cacheName + "_head";
    this.tailName = cacheName + "_tail";
  }

  /**
   * headTaken is read before the add, because the add may overwrite the head slot; it tells an
   * empty ring (head 0, slot free) from a full one. Example: with maxValue 3, slots 0 to 2 full,
   * head 0 and the counter at 3, headTaken is true, the new key is "0", the tail becomes 1 and
   * head moves to 1.
   */
  @Override
  public String addToCache(final Value value) {
    String key;
    int head;
    int newTail;
    synchronized (cache) {
      final boolean headTaken = cache.getIfPresent(String.valueOf(getHead())) != null;
      key = super.addToCache(value);
      setParameter(tailName, noOfEntries.get());
      head = getHead();
      newTail = noOfEntries.get();
      // Writing into the slot at head of a non-empty ring replaces the oldest entry, so head
      // moves on to the new tail.
      if (newTail - 1 == head && (head != 0 || headTaken)) {
        setParameter(headName, newTail % maxValue);
      }
    }
    // Logged outside the lock. head is the value read before any move, so the message fires when
    // the new entry landed on a non-zero head slot.
    if (head != 0 && newTail == head + 1) {
      LOG.info(
          "Cache with: {} entries is full. Entries are going to be ovrwritten.",
          maxValue);
    }
    return key;
  }

  /**
   * Each value goes through the overridden getCounter, so keys wrap from maxValue-1 to "0", and
   * only the stored tail is updated. Example: with maxValue 5, oldTail 3 and head 0, three values
   * get keys 3, 4 and 0. newTail is then 1 > 0 and 3 > 5-3, so the full message is logged.
   */
  @Override
  public LinkedHashMap<String, Value> addToCache(final Collection<Value> values) {
    int oldTail;
    LinkedHashMap<String, Value> result;
    int newTail;
    int head;
    synchronized (cache) {
      oldTail = getCounter().get();
      result = super.addToCache(values);
      setParameter(tailName, getCounter().get());
      newTail = getCounter().get();
      head = getHead();
    }
    if (newTail > head
        && (result.size() > maxValue - oldTail || head > oldTail)) {
      LOG.info(
          "Cache with: {} entries is full. Entries are going to be ovrwritten.",
          maxValue);
    }
    return result;
  }

  @Override
  public ImmutableList<Value> getAllAndInvalidate() {
    ImmutableMap<String, Value> values;
    synchronized (cache) {
      values = getAll();
      cleanUp();
    }
    return com.google.common.collect.ImmutableList.copyOf(values.values());
  }

  @Override
  public void cleanUp() {
    synchronized (cache) {
      super.cleanUp();
      setParameter(headName, 0);
      setParameter(tailName, 0);
    }
  }

  /**
   * Returns the present entries in ring order from head to tail, keyed by slot, and skips empty
   * slots. Nothing is removed.
   */
  public ImmutableMap<String, Value> getAll() {
    LinkedHashMap<String, Value> values = Maps.newLinkedHashMap();
    synchronized (cache) {
      // Reads noOfEntries directly once it is built, which skips getCounter's wrap step. Otherwise
      // getCounter seeds it from the stored tail.
      int tail = noOfEntries != null ? noOfEntries.get() : getCounter().get();
      int head = getHead();

      // Cache 0->4
      // head=1 tail=3
      // our range is [1,2], thus 1 and 2 will be converted
      if (head < tail) {

        for (int entry = head; entry < tail; entry++) {
          Value value = cache.getIfPresent(String.valueOf(entry));
          if (value != null) {
            values.put(String.valueOf(entry), value);
          }
        }
      }
      // Entries wrap around (head >= tail, unless both are 0)
      // our ranges are [head,maxValue-1], [0,tail-1]
      else {
        if (head != tail || head != 0) {

          // Example: with maxValue 5, head 3 and tail 2, slots 3, 4, 0 and 1 are read in that
          // order.
          for (int entry = head; entry < maxValue; entry++) {
            Value value = cache.getIfPresent(String.valueOf(entry));
            if (value != null) {
              values.put(String.valueOf(entry), value);
            }
          }

          for (int entry = 0; entry < tail; entry++) {
            Value value = cache.getIfPresent(String.valueOf(entry));
            if (value != null) {
              values.put(String.valueOf(entry), value);
            }
          }
        }
      }
    }

    return ImmutableMap.copyOf(values);
  }

  /**
   * A miss changes nothing, and so does a hit on any slot other than the head. The whole step runs
   * under the lock so that head and tail stay consistent with the removal.
   */
  @Override
  public Optional<Value> getAndInvalidate(final String key) {
    synchronized (cache) {
      Optional<Value> result = super.getAndInvalidate(key);
      if (result.isPresent()) {
        int tail = getCounter().get();
        if (!key.equals(String.valueOf(getHead()))) {
          // Removing any other entry leaves head and tail in place.
          return result;
        }
        // Removing the head entry advances the head to the next stored entry. When the head meets
        // the tail, everything is cleared and both reset to 0.
        int head = (getHead() + 1) % maxValue;
        // Skips empty slots and wraps at maxValue. Example: with maxValue 5, head 1, tail 4 and
        // slot 2 empty, removing "1" probes 2 and then 3, so head becomes 3.
        while (head != tail && cache.getIfPresent(String.valueOf(head)) == null) {
          head = (head + 1) % maxValue;
        }
        if (tail == head) {
          cleanUp();
        }
        else {
          setParameter(headName, head);
        }
      }
      return result;
    }
  }

  /**
   * Once the counter reaches maxValue it is wrapped to 0 and written as the tail, so the next key
   * handed out is "0". On first use, if either parameter is missing, both are written as 0 and the
   * ring starts empty.
   */
  @Override
  protected AtomicInteger getCounter() {
    synchronized (cache) {
      if (noOfEntries != null) {
        if (maxValue == noOfEntries.get()) {
          noOfEntries.set(0);
          setParameter(tailName, 0);
        }

        return noOfEntries;
      }
      else {
        Optional<Integer> head =
            paramsProvider.get().getParameter(headName);
        Optional<Integer> tail =
            paramsProvider.get().getParameter(tailName);

        if (!head.isPresent() || !tail.isPresent()) {
          setParameter(headName, 0);
          setParameter(tailName, 0);
          tail = Optional.of(0);
        }
        noOfEntries = new AtomicInteger(tail.get());
        return noOfEntries;

      }
    }
  }

  /**
   * Reads head from the parameters on each call. A missing value is stored as 0 and then returned.
   */
  private Integer getHead() {
    Optional<Integer> head =
        paramsProvider.get().getParameter(headName);
    if (head.isPresent()) {
      return head.get();
    }

    Integer headValue = 0;
    setParameter(headName, headValue);
    return headValue;
  }

  private void setParameter(final String param, final Integer value) {
    paramsProvider.get().setParameter(param, value);
  }
}
