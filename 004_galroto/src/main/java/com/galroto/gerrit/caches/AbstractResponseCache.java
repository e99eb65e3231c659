/*
 * Wraps a loading cache of Response values. get() answers a null key with an npe response without
 * touching the cache. It also evicts an entry holding an exception, so the next get for that key
 * loads it again.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.LoadingCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractResponseCache<K, V> {
	private final Logger log;

	protected final LoadingCache<K, Response<V>> cache;

	AbstractResponseCache(Class<? extends AbstractResponseCache<?, ?>> clazz, LoadingCache<K, Response<V>> cache) {
		this.cache = cache;
		log = LoggerFactory.getLogger(clazz);
	}

	public Response<V> get(final K key) {
		if (key == null) {
			log.error("Got null key, therefore returning absent response");
			return Response.npe();
		}
		final Response<V> value = cache.getUnchecked(key);
		if (value.exception().isPresent()) {
			cache.invalidate(key);
		}
		return value;
	}
}
