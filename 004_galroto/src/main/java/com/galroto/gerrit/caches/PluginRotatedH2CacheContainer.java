/*
 * Turns the numbered store into a ring of maxValue slots. Keys run from "0" to maxValue-1 and then
 * wrap to "0", so new values overwrite the oldest once the ring is full. The oldest slot (head)
 * and the next free slot (tail) are kept as named integer parameters through paramsProvider,
 * "<cacheName>_head" and "<cacheName>_tail". The in-memory counter mirrors tail and is restored
 * from it on first use. getAll reads the ring from head around to tail; removing the head entry
 * advances head, and draining or clearing resets both parameters to 0.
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
	private final static Logger LOG = LoggerFactory
			.getLogger(PluginRotatedH2CacheContainer.class);

	/**
	 * Consulted on every head or tail access; get() is called each time, not once.
	 */
	private final Provider<CacheParameters> paramsProvider;
	/**
	 * Ring size: the counter wraps to 0 when it reaches this value.
	 */
	private final Integer maxValue;
	private final String headName;
	private final String tailName;

	public PluginRotatedH2CacheContainer(PluginCacheInitializer cacheInitializer,
			String cacheName, Class<Value> clazz,
			Provider<CacheParameters> paramsProvider, Integer maxValue) {
		super(cacheInitializer, cacheName, clazz);

		this.paramsProvider = paramsProvider;
		this.maxValue = maxValue;

		headName = cacheName + "_head";
		tailName = cacheName + "_tail";
	}

	@Override
	public String addToCache(Value value) {
		String key;
		int head;
		int newTail;
		synchronized (cache) {
			// Checked before the add, because the add may overwrite the value in that slot.
			boolean headTaken = cache.getIfPresent(String.valueOf(getHead())) != null;
			key = super.addToCache(value);
			// Persists the new tail after each add so a restart resumes at the same slot.
			setParameter(tailName, noOfEntries.get());
			head = getHead();
			newTail = noOfEntries.get();
			// Writing into the slot at head of a non-empty ring replaces the oldest entry, so head
			// moves on to the new tail.
			if (newTail - 1 == head && (head != 0 || headTaken)) {
				setParameter(headName, newTail % maxValue);
			}
		}
		// Logged outside the lock, using the head value read before any move, when the new tail
		// sits just past a non-zero head.
		if (head != 0 && newTail == head + 1) {
			LOG.info(
					"Cache with: {} entries is full. Entries are going to be ovrwritten.",
					maxValue);
		}
		return key;
	}

	@Override
	public LinkedHashMap<String, Value> addToCache(Collection<Value> values) {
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

		// Logs when the batch ran past the end of the ring or started behind head. For example,
		// maxValue 10, oldTail 8, head 0 and three values use keys "8", "9" and "0", leaving
		// newTail 1; 3 > 10 - 8, so it logs.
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
			// Values come back in ring order, oldest first, before everything is reset.
			values = getAll();
			cleanUp();
		}
		return ImmutableList.copyOf(values.values());
	}

	@Override
	public void cleanUp() {
		synchronized (cache) {
			super.cleanUp();
			// Both parameters are reset along with the counter, so a later restart also begins
			// with an empty ring.
			setParameter(headName, 0);
			setParameter(tailName, 0);
		}
	}

	public ImmutableMap<String, Value> getAll() {
		LinkedHashMap<String, Value> values = Maps.newLinkedHashMap();
		synchronized (cache) {
			// Reads the field directly when it is set, because getCounter would wrap a full
			// counter to 0. This way, maxValue 4, head 0 and tail 4 reads slots 0 to 3.
			int tail = noOfEntries != null ? noOfEntries.get() : getCounter().get();
			int head = getHead();
			if (head < tail) {
				for (int entry = head; entry < tail; entry++) {
					Value value = cache.getIfPresent(String.valueOf(entry));
					if (value != null) {
						values.put(String.valueOf(entry), value);
					}
				}
			} else if (head != tail || head != 0) {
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
		return ImmutableMap.copyOf(values);
	}

	@Override
	public Optional<Value> getAndInvalidate(String key) {
		Optional<Value> result;
		synchronized (cache) {
			result = super.getAndInvalidate(key);
			if (result.isPresent()) {
				int tail = getCounter().get();
				if (!key.equals(String.valueOf(getHead()))) {
					// Removing any other entry leaves head and tail in place.
					return result;
				}
				// Head advances to the next stored entry once the entry at head was removed.
				int head = (getHead() + 1) % maxValue;
				// Skips slots already emptied by earlier removals. For example, maxValue 4, head
				// 1, tail 3 and slot 2 empty: removing "1" steps head to 2, then to 3, which
				// equals tail, so the ring is cleared.
				while (head != tail && cache.getIfPresent(String.valueOf(head)) == null) {
					head = (head + 1) % maxValue;
				}
				if (tail == head) {
					cleanUp();
				} else {
					setParameter(headName, head);
				}
			}
		}
		return result;
	}

	@Override
	protected AtomicInteger getCounter() {
		synchronized (cache) {
			if (noOfEntries != null) {
				// Wraps after the last slot: with maxValue 100, once key "99" is assigned the
				// counter is 100, so the next call sets it and the tail parameter to 0 and the
				// next key is "0".
				if (maxValue == noOfEntries.get()) {
					noOfEntries.set(0);
					setParameter(tailName, 0);
				}
				return noOfEntries;
			}
			Optional<Integer> head = paramsProvider.get().getParameter(headName);
			Optional<Integer> tail = paramsProvider.get().getParameter(tailName);
			// If either parameter is missing, both start at 0 and the ring is treated as empty.
			if (!head.isPresent() || !tail.isPresent()) {
				setParameter(headName, 0);
				setParameter(tailName, 0);
				tail = Optional.of(0);
			}
			noOfEntries = new AtomicInteger(tail.get());
			return noOfEntries;
		}
	}

	/**
	 * A missing head parameter is written as 0 so later reads find it.
	 */
	private Integer getHead() {
		Optional<Integer> head = paramsProvider.get()
				.getParameter(headName);
		if (head.isPresent()) {
			return head.get();
		}
		Integer headValue = 0;
		setParameter(headName, headValue);
		return headValue;
	}

	private void setParameter(String param, Integer value) {
		paramsProvider.get().setParameter(param, value);
	}
}
