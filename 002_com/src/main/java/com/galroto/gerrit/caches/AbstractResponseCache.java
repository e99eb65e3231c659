package com.galroto.gerrit.caches;

import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.LoadingCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class provides a basic framework for the implementation of caches which hold
 * instances of Response (see {@link #cache}). It provides a last level of protection to avoid a
 * NPE that otherwise would arise using the cache.
 */
abstract class AbstractResponseCache<K, V> {

  private final Logger log;
  protected final LoadingCache<K, Response<V>> cache;

  AbstractResponseCache(Class<? extends AbstractResponseCache<?, ?>> clazz,
      LoadingCache<K, Response<V>> cache) {
    this.cache = cache;
    log = LoggerFactory.getLogger(clazz);
  }

  public Response<V> get(K key) {
    // LoadingCache rejects null keys, so a null key gets an NPE response instead of a thrown
    // exception.
    if (key == null) {
      log.error("Got null key, therefore returning absent response");
      return Response.npe();
    }
    Response<V> value = cache.getUnchecked(key);
    // The failing response still goes to this caller; only the next get retries the source.
    if (value.exception().isPresent()) {
      // Do not cache failed lookups
      cache.invalidate(key);
    }
    return value;
  }

  public void invalidate(K key) {
    cache.invalidate(key);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }
}
