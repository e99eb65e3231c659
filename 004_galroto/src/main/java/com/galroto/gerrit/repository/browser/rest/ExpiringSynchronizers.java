/*
 * Hands out one lock object per key, created on first request. The same object comes back for a
 * key until that key has gone unaccessed for the configured duration.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.concurrent.TimeUnit;

public class ExpiringSynchronizers {

    private final LoadingCache<Object, Object> synchronizers;

    @Inject
    protected ExpiringSynchronizers(@Assisted final long duration,
                                    @Assisted final TimeUnit unit) {
        // expireAfterAccess drops an entry only after it has been idle for the whole duration, so
        // a key that is looked up often keeps its object.
        this.synchronizers = CacheBuilder.newBuilder()
                .expireAfterAccess(duration, unit)
                .build(new CacheLoader<Object, Object>() {
                    @Override
                    public Object load(Object key) throws Exception {
                        // The loader only makes a plain Object, and its identity is what matters.
                        return new Object();
                    }
                });
    }

    /**
     * getUnchecked wraps any loader failure in an unchecked exception.
     */
    public Object get(Object key) {
        return synchronizers.getUnchecked(key);
    }

    public interface Factory {
        ExpiringSynchronizers create(long duration, TimeUnit unit);
    }
}
