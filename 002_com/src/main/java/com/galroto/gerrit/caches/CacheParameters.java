/*
 * Keeps named integer parameters in a plugin cache registered under one name. PERSISTENCY_MODULE
 * declares it as persistent through PluginCacheInitializer, GERRIT_VISIBILITY_MODULE registers the
 * same name with Gerrit, and the constructor gets the cache from the initializer.
 */
package com.galroto.gerrit.caches;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Manager for cached parameters.
 *
 */
@Singleton
public class CacheParameters {

  private static final String CACHE_NAME = "cache_parameters";

  public static PluginCacheInitializer.PluginCacheModule PERSISTENCY_MODULE =
      new PluginCacheInitializer.PluginCacheModule() {
    @Override
    protected void configure() {
      // Name and key/value types match the getCache call in the constructor.
      persist(CACHE_NAME, String.class, Integer.class);
    }
  };

  public static GerritVisiblePersistentCacheModule GERRIT_VISIBILITY_MODULE =
      new GerritVisiblePersistentCacheModule() {
        @Override
        protected void configure() {
          cache(CACHE_NAME, String.class, Integer.class);
        }
      };

  private final Cache<String, Integer> cachedParameters;

  @Inject
  CacheParameters(PluginCacheInitializer cacheInitializer) {
    this.cachedParameters = cacheInitializer.getCache(CACHE_NAME, String.class, Integer.class);
  }

  public Optional<Integer> getParameter(String param) {
    // getIfPresent never loads, so a missing or evicted parameter gives Optional.absent().
    return Optional.fromNullable(cachedParameters.getIfPresent(param));
  }

  public void setParameter(String param, Integer value) {
    // Replaces any earlier value stored for the same parameter.
    cachedParameters.put(param, value);
  }

}
