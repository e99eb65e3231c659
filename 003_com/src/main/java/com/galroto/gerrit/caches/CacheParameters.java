/*
 * Stores named integer parameters in a persistent plugin cache called "cache_parameters". module()
 * declares that cache, and the constructor fetches it from PluginCacheInitializer, which only
 * works after the initializer has built its injector.
 */
package com.galroto.gerrit.caches;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class CacheParameters {
  private static final String CACHE_NAME = "cache_parameters";
  private final Cache<String, Integer> cachedParameters;

    public static PluginCacheInitializer.PluginCacheModule module() {
        return new PluginCacheInitializer.PluginCacheModule() {
            protected void configure() {
                persist(CACHE_NAME, String.class, Integer.class);
            }
        };
    }

  @Inject
  CacheParameters(PluginCacheInitializer cacheInitializer) {
      this.cachedParameters = cacheInitializer.getCache(CACHE_NAME, String.class, Integer.class, getClass().getClassLoader());
    }

  /**
   * Absent when the parameter was never set or is no longer held by the cache.
   */
  public Optional<Integer> getParameter(final String param) {
    return Optional.fromNullable(cachedParameters.getIfPresent(param));
  }

  public void setParameter(final String param, final Integer value) {
    cachedParameters.put(param, value);
  }
}
