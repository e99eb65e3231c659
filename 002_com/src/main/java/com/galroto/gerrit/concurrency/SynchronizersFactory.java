package com.galroto.gerrit.concurrency;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

/**
 * Hands out one lock object per key, so callers that synchronize on the object returned for the
 * same key exclude each other. Lock objects are created lazily, on the first get for a key.
 */
public class SynchronizersFactory {

    private final LoadingCache<Object, Object> synchronizers;

    /**
     * A Builder to create SynchronizersFactory instances.
     */
    public static class Builder {
        /**
         * Marks an expiration kind as not configured. The setters reject negatives, so only this
         * default can disable expiration.
         */
        private static final int NOT_USE = -1;
        private int expireAfterAccessValue = NOT_USE;
        private TimeUnit expireAfterAccessTimeUnit;

        private int expireAfterWriteValue = NOT_USE;
        private TimeUnit expireAfterWriteTimeUnit;

        /**
         * Specifies that each lock should be evicted once the given time has passed since
         * its last access.
         * 
         * @param timeValue value component of timeout
         * @param timeUnit time unit for timeout value
         * @return this builder instance
         */
        public Builder setExpireAfterAccess(int timeValue, TimeUnit timeUnit) {
            Preconditions.checkArgument(timeValue >= 0, "expireAfterAccess value must not be negative");
            this.expireAfterAccessValue = timeValue;
            this.expireAfterAccessTimeUnit = timeUnit;
            return this;
        }

        /**
         * Specifies that each lock should be evicted once the given time has passed since
         * it was created.
         * 
         * @param timeValue value component of timeout
         * @param timeUnit time unit for timeout value
         * @return this builder instance
         */
        public Builder setExpireAfterWrite(int timeValue, TimeUnit timeUnit) {
            Preconditions.checkArgument(timeValue >= 0, "expireAfterWrite value must not be negative");
            this.expireAfterWriteValue = timeValue;
            this.expireAfterWriteTimeUnit = timeUnit;
            return this;
        }

        public SynchronizersFactory build() {
            return new SynchronizersFactory(expireAfterWriteValue, expireAfterWriteTimeUnit,
                    expireAfterAccessValue, expireAfterAccessTimeUnit);
        }
    }

    /**
     * Instantiates a new SynchronizersFactory without expiration.
     */
    public SynchronizersFactory() {
        // Neither expiration is set and there is no size limit, so lock objects are kept for the
        // life of the factory.
        this(Builder.NOT_USE, TimeUnit.SECONDS, Builder.NOT_USE, TimeUnit.SECONDS);
    }

    private SynchronizersFactory(int expireAfterWriteValue, TimeUnit expireAfterWriteTimeUnit,
            int expireAfterAccessValue, TimeUnit expireAfterAccessTimeUnit) {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
        // Zero is accepted and passed on to the cache. Once an entry expires, a later get for that
        // key returns a new object, so holders of the old object no longer exclude new callers.
        if (expireAfterWriteValue >= 0) {
            builder = builder.expireAfterWrite(expireAfterWriteValue, expireAfterWriteTimeUnit);
        }
        if (expireAfterAccessValue >= 0) {
            builder = builder.expireAfterAccess(expireAfterAccessValue, expireAfterAccessTimeUnit);
        }
        this.synchronizers = builder.build(new CacheLoader<Object, Object>() {
            @Override
            public Object load(Object key) throws Exception {
                // Any fresh object will do; only its identity is used for locking.
                return new Object();
            }
        });
    }

    /**
     * Returns the synchronization object corresponding to {@code key}.
     * 
     * @param key identifier, usually the entity id
     * @return synchronization object
     */
    public Object get(Object key) {
        // The loader throws no checked exception. While an entry is cached, every caller gets the
        // same object for equal keys.
        return this.synchronizers.getUnchecked(key);
    }
}
