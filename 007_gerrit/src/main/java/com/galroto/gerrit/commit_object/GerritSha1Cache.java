/*
 * Uses a String-to-String cache as a set of project-qualified SHA-1 keys, where a key counts as
 * present only if its stored value equals the SHA1_VALUE marker. Each key is the project name
 * followed directly by the sha1. The (project, sha1) overloads build that key and delegate to the
 * key-based overloads. CacheModule and gerritVisibleModule produce cache registrations for a given
 * name, and CacheModule lets subclasses adjust the persisted binding.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.caches.GerritVisiblePersistentCacheModule;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.google.common.base.Function;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.gerrit.common.Nullable;
import com.google.gerrit.server.cache.CacheBinding;
import com.google.inject.Inject;

public class GerritSha1Cache {
    /**
     * Subclasses implement customize to adjust the persisted String-to-String binding before it is
     * registered.
     */
    protected static abstract class CacheModule {
        public PluginCacheInitializer.PluginCacheModule module(final String cacheName) {
            return new PluginCacheInitializer.PluginCacheModule() {
                @Override
                protected void configure() {
                    // The binding returned by customize is ignored here, so customize must change
                    // the binding it receives.
                    customize(
                            persist(cacheName, String.class, String.class));
                }
            };
        }

        protected abstract CacheBinding<String, String> customize(
                CacheBinding<String, String> bind);
    }

    protected static GerritVisiblePersistentCacheModule gerritVisibleModule(
            final String cacheName) {
        return new GerritVisiblePersistentCacheModule() {
            @Override
            protected void configure() {
                cache(cacheName, String.class, String.class);
            }
        };
    }

    private static final String SHA1_VALUE = "";
    /**
     * Every key maps to the same marker, which lets addAll build its map from the keys alone.
     */
    private static final Function<String, String> KEYS_TO_VALUES = new Function<String, String>() {
            @Override
            public @Nullable String apply(@Nullable String input) {
                return SHA1_VALUE;
            }
    };

    private final Cache<String, String> cache;

    @Inject
    GerritSha1Cache(PluginCacheInitializer cacheInitializer, String cacheName) {
        this.cache = cacheInitializer.getCache(cacheName,
                String.class, String.class);
    }

    public boolean contains(String projectName, String sha1) {
        return contains(combineProjectNameWithSha1(projectName, sha1));
    }

    public boolean contains(String key) {
        // getIfPresent returns null for an absent key and equals(null) is false, so missing keys
        // report false without a null check, as does any value other than the marker.
        return SHA1_VALUE.equals(cache.getIfPresent(key));
    }

    public void add(String projectName, String sha1) {
        add(combineProjectNameWithSha1(projectName, sha1));
    }

    public void add(String key) {
        cache.put(key, SHA1_VALUE);
    }

    public void invalidate(String projectName, String sha1) {
        invalidate(combineProjectNameWithSha1(projectName, sha1));
    }

    public void invalidate(String key) {
        cache.invalidate(key);
    }

    public void invalidateAll(String projectName, Iterable<String> sha1s) {
        invalidateAll(combineProjectNameWithSha1(projectName, sha1s));
    }

    public void invalidateAll(Iterable<String> keys) {
        // The prefixed keys are a lazy view, so they are computed while the cache iterates them
        // here.
        cache.invalidateAll(keys);
    }

    public void addAll(String projectName, Iterable<String> sha1s) {
        addAll(combineProjectNameWithSha1(projectName, sha1s));
    }

    public void addAll(Iterable<String> keys) {
        // Maps.toMap collapses duplicate keys into one entry and throws NullPointerException if
        // any key is null.
        ImmutableMap<String, String> entries = Maps.toMap(keys, KEYS_TO_VALUES);
        cache.putAll(entries);
    }

    private Iterable<String> combineProjectNameWithSha1(
            final String projectName, Iterable<String> sha1s) {
        // Iterables.transform returns a lazy view, so the project prefix is applied only when the
        // result is iterated.
        return Iterables.transform(sha1s, new Function<String, String>() {

            @Override
            public @Nullable String apply(@Nullable String input) {
                return combineProjectNameWithSha1(projectName, input);
            }
        });
    }

    private String combineProjectNameWithSha1(String projectName, String sha1) {
        // For example, project "app" and sha1 "1f2e" give the key "app1f2e".
        return projectName + sha1;
    }
}
