/*
 * Hands out one lock object per key, created on first request by a Guava LoadingCache, so equal
 * keys share a monitor while their entry stays cached. The Builder only sets optional expiry after
 * write or after access. The public constructor sets neither, so entries are kept for the life of
 * the factory.
 */
package com.galroto.gerrit.concurrency;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

public class SynchronizersFactory {
  private final LoadingCache<Object, Object> synchronizers;

  public static class Builder {
    /**
     * A negative value marks an expiry as unset. The setters reject negatives, so any value they
     * store, zero included, turns that expiry on.
     */
    private final static int NOT_USE = -1;
    private int expireAfterAccessValue = NOT_USE;
    private TimeUnit expireAfterAccessTimeUnit;
    private int expireAfterWriteValue = NOT_USE;
    private TimeUnit expireAfterWriteTimeUnit;

    public Builder() {
    }

    public Builder setExpireAfterAccess(int value, TimeUnit timeUnit) {
      Preconditions.checkArgument(value >= 0,
          "expireAfterAccess value must not be negative");
      this.expireAfterAccessValue = value;
      this.expireAfterAccessTimeUnit = timeUnit;
      return this;
    }

    public Builder setExpireAfterWrite(int value, TimeUnit timeUnit) {
      Preconditions.checkArgument(value >= 0,
          "expireAfterWrite value must not be negative");
      this.expireAfterWriteValue = value;
      this.expireAfterWriteTimeUnit = timeUnit;
      return this;
    }

    public SynchronizersFactory build() {
      return new SynchronizersFactory(expireAfterWriteValue,
          expireAfterWriteTimeUnit, expireAfterAccessValue,
          expireAfterAccessTimeUnit);
    }
  }

  public SynchronizersFactory() {
    this(Builder.NOT_USE, TimeUnit.SECONDS, Builder.NOT_USE, TimeUnit.SECONDS);
  }

  private SynchronizersFactory(int expireAfterWriteValue,
      TimeUnit expireAfterWriteTimeUnit, int expireAfterAccessValue,
      TimeUnit expireAfterAccessTimeUnit) {
    CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
    if (expireAfterWriteValue >= 0) {
      builder = builder.expireAfterWrite(expireAfterWriteValue,
          expireAfterWriteTimeUnit);
    }
    if (expireAfterAccessValue >= 0) {
      builder = builder.expireAfterAccess(expireAfterAccessValue,
          expireAfterAccessTimeUnit);
    }
    // Once an entry expires, get returns a new object for that key. Exclusion between callers
    // holds only while they obtained the same cached object.
    synchronizers = builder.build(new CacheLoader<Object, Object>() {
      @Override
      public Object load(Object key) throws Exception {
        return new Object();
      }
    });
  }

  public Object get(Object key) {
    return synchronizers.getUnchecked(key);
  }
}
