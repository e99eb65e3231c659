/*
 * Caches ORC tools responses per key for 180 seconds after each write, loading a missing or
 * expired entry through OrcRestApi. Whatever Response the API returns is cached for the full
 * period; only an exception from the API leaves nothing cached.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.TimeUnit;

/**
 * Short living (180 sec) cache of ORC tools responses.
 */
@Singleton
public class ShortTermOrcToolCache {

    private final LoadingCache<String, Response<OrcTools>> cache;

    @Inject
    ShortTermOrcToolCache(Loader loader) {
        cache = CacheBuilder
                .newBuilder()
                .expireAfterWrite(180, TimeUnit.SECONDS)
                .build(loader);
    }

    /**
     * getUnchecked rethrows a loader exception as an unchecked one, so a failed REST call reaches
     * the caller.
     */
    public Response<OrcTools> get(String key) {
        return cache.getUnchecked(key);
    }

    private static class Loader extends CacheLoader<String, Response<OrcTools>> {

        private final OrcRestApi orcApi;

        @Inject
        Loader(OrcRestApi orcApi) {
            this.orcApi = orcApi;
        }

        @Override
        public Response<OrcTools> load(String key) throws Exception {
            return orcApi.getOrcTools(key);
        }
    }
}
