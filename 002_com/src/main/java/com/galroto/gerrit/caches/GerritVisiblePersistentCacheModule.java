package com.galroto.gerrit.caches;

import com.google.common.cache.Cache;
import com.google.common.collect.Maps;
import com.google.gerrit.extensions.annotations.Exports;
import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.google.inject.util.Providers;
import com.google.inject.util.Types;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Abstract class which can create and bind common cache configurations using guice bindings.<br>
 * Those bindings are visible from gerrit plugin context. 
 */
public abstract class GerritVisiblePersistentCacheModule extends AbstractModule {

    /**
     * Key type for the export binding, so Gerrit can look up this cache by name whatever its key
     * and value types are.
     */
    private static final TypeLiteral<Cache<?, ?>> ANY_CACHE = new TypeLiteral<Cache<?, ?>>() {};
    /**
     * Static, so it is shared by every module instance. It is keyed by the bare cache name, and
     * each name can be configured only once.
     */
    private static final Map<String, GerritVisiblePersistentCacheProvider<?, ?>> PROVIDERS = Maps.newConcurrentMap();

    /**
     * Make provided cache visible in gerrit context.
     * 
     * @param name cache name
     * @param cache cache to be used
     * 
     * @param <K> the most general type of keys this object will contain
     * @param <V> the most general type of values this object will contain
     */
    public static <K, V> void makeCacheVisibleInGerrit(String name, Cache<K, V> cache) {
        // cache(...) must have run for this name first, or there is no provider to update.
        if (!PROVIDERS.containsKey(name)) {
            throw new IllegalArgumentException(String.format("Cache with given name '%s' was not configured. Check if cache(...) method was called before.", name));
        }
        // Unchecked cast. The cache passed in must have the key and value types registered for
        // this name, and a mismatch is not detected here.
        GerritVisiblePersistentCacheProvider<K, V> provider = (GerritVisiblePersistentCacheProvider<K, V>) PROVIDERS.get(name);
        provider.set(cache);
    }

    /**
     * Bind given cache by name in provided types.
     * 
     * @param name cache name
     * @param keyType key type
     * @param valType value type
     * 
     * @param <K> the most general type of keys this object will contain
     * @param <V> the most general type of values this object will contain
     */
    protected <K, V> void cache(String name, Class<K> keyType, Class<V> valType) {
        cache(name, TypeLiteral.get(keyType), TypeLiteral.get(valType));
    }

    protected <K, V> void cache(String name, TypeLiteral<K> keyType, TypeLiteral<V> valType) {
        // A second cache(...) with the same name throws instead of overwriting the first provider.
        if (PROVIDERS.containsKey(name)) {
            throw new IllegalArgumentException(String.format("Cache was already defined with provided name '%s'", name));
        }
        Type type = Types.newParameterizedType(Cache.class,
                                               keyType.getType(),
                                               valType.getType());
        Type providerType = Types.newParameterizedType(GerritVisiblePersistentCacheProvider.class,
                                                       keyType.getType(),
                                                       valType.getType());
        Key<Cache<K, V>> key = (Key<Cache<K, V>>) Key.get(type, Names.named(name));
        Key<GerritVisiblePersistentCacheProvider<K, V>> providerKey =
                (Key<GerritVisiblePersistentCacheProvider<K, V>>) Key.get(providerType, Names.named(name));

        GerritVisiblePersistentCacheProvider<K, V> provider = new GerritVisiblePersistentCacheProvider<K, V>(name, keyType, valType);
        PROVIDERS.put(name, provider);

        // In singleton scope Guice calls provider.get() only once. makeCacheVisibleInGerrit must
        // therefore run before the first injection of this key, or consumers keep the placeholder
        // cache.
        bind(key).toProvider(provider).in(Scopes.SINGLETON);
        // The provider itself is bound by name so it can be injected and updated.
        bind(providerKey).toProvider(Providers.of(provider)).in(Scopes.SINGLETON);

        // Exports the cache under its name, which makes it visible from the Gerrit side.
        bind(ANY_CACHE).annotatedWith(Exports.named(name)).to(key);
    }
}
