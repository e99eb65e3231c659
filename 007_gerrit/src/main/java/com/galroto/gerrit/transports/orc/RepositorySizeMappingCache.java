/*
 * Keeps a Long repository size per project and commit in a persistent Gerrit cache. Two Guice
 * modules declare that cache: one sets up persistence with a maximum weight of 4096, and the other
 * makes the same named cache visible to Gerrit. Reads and writes both build their key through
 * getKey, so the two always agree on its form.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.PersistentCacheInitializer;
import com.galroto.gerrit.caches.GerritVisiblePersistentCacheModule;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.google.common.cache.Cache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Singleton persistent cache that contains mapping between project and its size on different commits.
 * Cache is using the key in form of: "project_sha1".
 */
@Singleton
public class RepositorySizeMappingCache {

    /**
     * Both modules and the constructor name the same cache with the same key and value types;
     * changing one of them without the others splits them apart.
     */
    public static final PluginCacheInitializer.PluginCacheModule PERSISTENCY_MODULE =
            new PluginCacheInitializer.PluginCacheModule() {
        @Override
        protected void configure() {
            persist(CACHE_NAME, String.class, Long.class)
                    .maximumWeight(4096);
        }
    };

    public static final GerritVisiblePersistentCacheModule GERRIT_VISIBILITY_MODULE = new GerritVisiblePersistentCacheModule() {
        @Override
        protected void configure() {
            cache(CACHE_NAME, String.class, Long.class);
        }
    };

    private static final String CACHE_NAME = "repository_size_mapping";

    private final Cache<String, Long> cache;

    @Inject
    public RepositorySizeMappingCache(PersistentCacheInitializer cacheInitializer) {
        cache = cacheInitializer.getCache(CACHE_NAME, String.class, Long.class);
    }

    /**
     * Returns null when no size is cached for the pair; nothing is loaded on a miss.
     */
    public Long getSizeForProject(String project, String sha1) {
        return cache.getIfPresent(getKey(project, sha1));
    }

    public void putSizeForProject(String project, String sha1, Long size) {
        cache.put(getKey(project, sha1), size);
    }

    /**
     * For project "tools/app" and sha1 "abc123" the key is "tools/app_abc123".
     */
    private String getKey(String project, String sha1) {
        return String.format("%s_%s", project, sha1);
    }
}
