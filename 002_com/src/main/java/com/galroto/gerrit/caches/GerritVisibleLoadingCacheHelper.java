package com.galroto.gerrit.caches;

import com.google.common.cache.CacheLoader;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.server.cache.CacheModule;
import com.google.gerrit.server.cache.CacheRemovalListener;
import com.google.inject.TypeLiteral;

import java.util.concurrent.TimeUnit;

/**
 * Helper object to get cache module instances.<br>
 * It makes available caches to gerrit. 
 *
 * @param <K> the most general type of keys this object will contain
 * @param <V> the most general type of values this object will contain
 */
public final class GerritVisibleLoadingCacheHelper<K, V> {

    /**
     * Creates Cache Module for cache which does not require CacheLoader
     * 
     * @param name cache name
     * @param keyType key type
     * @param valType value type
     * @return cache module
     * 
     * @param <K> the most general type of keys this object will contain
     * @param <V> the most general type of values this object will contain
     * @param <L> the most general known implementation of {@link com.google.common.cache.CacheLoader} 
     * which will be used with this cache
     */
    public static <K, V, L extends CacheLoader<K, V>> CacheModule module(final String name,
                                                                         final Class<K> keyType,
                                                                         final Class<V> valType) {
        // Module for a cache with no loader, so the cache can't fill a missing key by itself.
        return new CacheModule() {
            @Override
            protected void configure() {
                cache(name, keyType, valType);
            }
        };
    }

    /**
     * Creates Cache Module for cache which have a loader defined
     * 
     * @param name cache name
     * @param keyType key type
     * @param valType value type
     * @param loadType cache loader implementation
     * @return cache module
     * 
     * @param <K> the most general type of keys this object will contain
     * @param <V> the most general type of values this object will contain
     * @param <L> the most general known implementation of {@link com.google.common.cache.CacheLoader} 
     * which will be used with this cache
     */
    public static <K, V, L extends CacheLoader<K, V>> CacheModule module(final String name,
                                                                         final Class<K> keyType,
                                                                         final Class<V> valType,
                                                                         final Class<L> loadType) {
        // Module for a loading cache with no expiry and no removal listener.
        return new CacheModule() {
            @Override
            protected void configure() {
                cache(name, keyType, valType).loader(loadType);
            }
        };
    }

    /**
     * Creates Cache Module for cache which have a loader defined
     * 
     * @param name cache name
     * @param keyType key type
     * @param valType value type
     * @param loadType cache loader implementation
     * @return cache module
     * 
     * @param <K> the most general type of keys this object will contain
     * @param <V> the most general type of values this object will contain
     * @param <L> the most general known implementation of {@link com.google.common.cache.CacheLoader} 
     * which will be used with this cache
     */
    public static <K, V, L extends CacheLoader<K, V>> CacheModule module(final String name,
                                                                         final Class<K> keyType,
                                                                         final TypeLiteral<V> valType,
                                                                         final Class<L> loadType) {
        // Passes a null listener class; the five-argument overload then skips the listener
        // binding.
        return module(name, keyType, valType, loadType, null);
    }

    /**
     * Creates Cache Module for cache which have a loader and removal listener defined. 
     * 
     * @param name cache name
     * @param keyType key type
     * @param valType value type
     * @param loadType cache loader implementation
     * @param cacheRemovalListener cache removal listener
     * @return cache module
     *  
     * @param <K> the most general type of keys this object will contain
     * @param <V> the most general type of values this object will contain
     * @param <L> the most general known implementation of {@link com.google.common.cache.CacheLoader} 
     * which will be used with this cache
     * @param <R> cache removal listener implementation class
     */
    public static <K, V, L extends CacheLoader<K, V>, R extends CacheRemovalListener<K, V>> CacheModule module(
            final String name, final Class<K> keyType,
            final TypeLiteral<V> valType, final Class<L> loadType, final Class<R> cacheRemovalListener) {
        return new CacheModule() {
            @Override
            protected void configure() {
                cache(name, keyType, valType).loader(loadType);
                // The null check lets the overload above reuse this method when there is no
                // listener.
                if (cacheRemovalListener != null) {
                    // The listener joins the shared set of removal listeners. It will see removals
                    // from every cache, so it must filter by plugin and cache name itself.
                    DynamicSet.bind(binder(), CacheRemovalListener.class).to(cacheRemovalListener);
                }
            }
        };
    }

    /**
     * Creates Cache Module for cache which can handle values expiration. 
     * 
     * @param name cache name
     * @param keyType key type
     * @param valType value type
     * @param loadType cache loader implementation
     * @param cacheRemovalListener cache removal listener
     * @param credentialsCacheTimeout authentication cache expiration timeout in seconds
     * @return cache module
     *  
     * @param <K> the most general type of keys this object will contain
     * @param <V> the most general type of values this object will contain
     * @param <L> the most general known implementation of {@link com.google.common.cache.CacheLoader} 
     * which will be used with this cache
     * @param <R> cache removal listener implementation class
     */
    public static <K, V, L extends CacheLoader<K, V>, R extends CacheRemovalListener<K, V>> CacheModule module(
            final String name, final Class<K> keyType,
            final TypeLiteral<V> valType, final Class<L> loadType, final Class<R> cacheRemovalListener,
            final long credentialsCacheTimeout) {
        return new CacheModule() {
            @Override
            protected void configure() {
                // The timeout is in seconds and counts from the last write. Reads don't extend it.
                // For example, 300 drops an entry five minutes after it was put or loaded.
                cache(name, keyType, valType).expireAfterWrite(credentialsCacheTimeout, TimeUnit.SECONDS).loader(loadType);
                if (cacheRemovalListener != null) {
                    DynamicSet.bind(binder(), CacheRemovalListener.class).to(cacheRemovalListener);
                }
            }
        };
    }

    /**
     * Creates Cache Module for cache which can handle values expiration. 
     * 
     * @param name cache name
     * @param keyType key type
     * @param valType value type
     * @param loadType cache loader implementation
     * @param credentialsCacheTimeout authentication cache expiration timeout in seconds
     * @return cache module
     *  
     * @param <K> the most general type of keys this object will contain
     * @param <V> the most general type of values this object will contain
     * @param <L> the most general known implementation of {@link com.google.common.cache.CacheLoader} 
     * which will be used with this cache
     */
    public static <K, V, L extends CacheLoader<K, V>> CacheModule module(
            final String name, final Class<K> keyType,
            final TypeLiteral<V> valType, final Class<L> loadType, final long credentialsCacheTimeout) {
        return new CacheModule() {
            @Override
            protected void configure() {
                // Same expiry rule as above, in seconds after write, but with no removal listener
                // bound.
                cache(name, keyType, valType).expireAfterWrite(credentialsCacheTimeout, TimeUnit.SECONDS).loader(loadType);
            }
        };
    }

    /**
     * Creates Cache Module for cache which can handle values expiration. Timeout is defined in seconds.
     * 
     * @param name cache name
     * @param keyType key type
     * @param valType value type
     * @param credentialsCacheTimeout authentication cache expiration timeout
     * @return cache module
     *  
     * @param <K> the most general type of keys this object will contain
     * @param <V> the most general type of values this object will contain
     * @param <L> the most general known implementation of {@link com.google.common.cache.CacheLoader} 
     * which will be used with this cache
     */
    public static <K, V, L extends CacheLoader<K, V>> CacheModule module(
            final String name, final Class<K> keyType,
            final Class<V> valType, final long credentialsCacheTimeout) {
        return new CacheModule() {
            @Override
            protected void configure() {
                // Expiring cache with no loader. Entries can only come in through explicit puts.
                cache(name, keyType, valType).expireAfterWrite(credentialsCacheTimeout, TimeUnit.SECONDS);
            }
        };
    }

    /**
     * Not instantiable; only the static factory methods are meant to be used.
     */
    private GerritVisibleLoadingCacheHelper() {
        // top level utility object
    }
}
