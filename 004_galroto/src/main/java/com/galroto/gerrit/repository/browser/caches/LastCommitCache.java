/*
 * Maps a commit SHA plus a path to another commit SHA in the persistent last_commit string cache,
 * which is looked up by name from the initializer and registered with Gerrit through
 * GERRIT_VISIBILITY_MODULE.
 */
package com.galroto.gerrit.repository.browser.caches;

import com.galroto.gerrit.caches.GerritVisiblePersistentCacheModule;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.galroto.gerrit.caches.RepositoryBrowserCachesInitializer;
import com.google.common.cache.Cache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class LastCommitCache {
	public static PluginCacheInitializer.PluginCacheModule PERSISTENCY_MODULE = new PluginCacheInitializer.PluginCacheModule() {
		@Override
		protected void configure() {
			persist(CACHE_NAME, String.class, String.class);
		}
	};

	final static GerritVisiblePersistentCacheModule GERRIT_VISIBILITY_MODULE = new GerritVisiblePersistentCacheModule() {
		@Override
		protected void configure() {
			cache(CACHE_NAME, String.class, String.class);
		}
	};

	private static final String CACHE_NAME = "last_commit";

	private final Cache<String, String> cache;
	
	@Inject
	public LastCommitCache(RepositoryBrowserCachesInitializer cacheInitializer) {
		this.cache = cacheInitializer.getCache(CACHE_NAME, String.class, String.class);
	}

	public String get(String sha, String path) {
		// Returns null on a miss, since nothing loads values here and callers must compute and put
		// them.
		return cache.getIfPresent(getKey(sha, path));
	}

	public void put(String sha, String path, String commitSha) {
		cache.put(getKey(sha, path), commitSha);
	}

	private String getKey(String sha, String path) {
		// A SHA of 40 characters is cut to its first 10, then joined to the path with a hyphen,
		// while a SHA of 10 characters or fewer is used whole. sha must not be null.
		if (sha.length() > 10) {
			return sha.substring(0, 10) + "-" + path;
		}
		return sha + "-" + path;
	}

}
