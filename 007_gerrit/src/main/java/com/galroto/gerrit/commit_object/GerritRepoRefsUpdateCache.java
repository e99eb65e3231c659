/*
 * Declares a singleton persistent String-to-String cache under a fixed name, built on
 * GerritSha1Cache. It exposes a Gerrit-visible module and a plugin cache module for registering
 * the cache. The plugin module raises the binding's maximum weight to Integer.MAX_VALUE.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.PersistentCacheInitializer;
import com.galroto.gerrit.caches.GerritVisiblePersistentCacheModule;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.google.gerrit.server.cache.CacheBinding;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class GerritRepoRefsUpdateCache extends GerritSha1Cache {

    private static final String CACHE_NAME = "tf_co_updates";
    /**
     * Built once, at class initialisation, from the same cache name that the constructor passes to
     * the superclass.
     */
    public static final GerritVisiblePersistentCacheModule MODULE = gerritVisibleModule(CACHE_NAME);

    @Inject
    GerritRepoRefsUpdateCache(PersistentCacheInitializer cacheInit) {
        super(cacheInit, CACHE_NAME);
    }

    public static PluginCacheInitializer.PluginCacheModule module() {
        final GerritSha1Cache.CacheModule customizer = new GerritSha1Cache.CacheModule() {
            @Override
            protected CacheBinding<String, String> customize(final CacheBinding<String, String> persist) {
                // A maximum weight of Integer.MAX_VALUE means weight-based eviction only starts
                // past that bound.
                return persist.maximumWeight(Integer.MAX_VALUE);
            }
        };
        return customizer.module(CACHE_NAME);
    }

}
