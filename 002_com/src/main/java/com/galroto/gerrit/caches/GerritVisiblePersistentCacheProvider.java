/*
 * Serves a named Guava Cache to Guice and describes it to Gerrit as a CacheBinding. It starts with
 * an empty in-memory cache, which get logs as the failsafe implementation, until set swaps in the
 * real cache and clears the notInitiated flag. get returns whichever cache is current.
 * GerritVisiblePersistentCacheModule binds the Cache key to this provider in singleton scope. So
 * set has to run before that Cache is first injected, or injected users keep the first cache. Of
 * the CacheBinding methods, only name, keyType and valueType answer; the others log an error and
 * throw UnsupportedOperationException.
 */
package com.galroto.gerrit.caches;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.Weigher;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.server.cache.CacheBinding;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache provider used to override cache in gerrit visible bindings<br>
 * You can inject instance of this provider to fake binder.<br>
 * This way you can bind for example default cache to gerrit context to avoid errors  
 *
 * @param <K> the most general type of keys this object will contain
 * @param <V> the most general type of values this object will contain
 */
public class GerritVisiblePersistentCacheProvider<K, V> implements Provider<Cache<K, V>>, CacheBinding<K, V> {

    private static final Logger LOG = LoggerFactory.getLogger(GerritVisiblePersistentCacheProvider.class);

    private final String name;
    private final TypeLiteral<K> keyType;
    private final TypeLiteral<V> valType;
    /**
     * Starts true and turns false only when set runs; its sole use is to decide whether get logs.
     */
    private final AtomicBoolean notInitiated;
    private String plugin;
    private Cache<K, V> cache;

    GerritVisiblePersistentCacheProvider(String name, TypeLiteral<K> keyType, TypeLiteral<V> valType) {
        // An unbounded cache with no loader, so get never returns null, even if set is never
        // called.
        this.cache = CacheBuilder.newBuilder().build();
        this.name = name;
        this.keyType = keyType;
        this.valType = valType;
        this.notInitiated = new AtomicBoolean(true);
    }

    @Inject(optional = true)
    void setPluginName(@PluginName String pluginName) {
        this.plugin = pluginName;
    }

    /**
     * Acts as setter for newly created Cache Provider
     * @param cache cache to be used internally and proxied to gerrit
     */
    void set(Cache<K, V> cache) {
        this.cache = cache;
        this.notInitiated.set(false);
    }

    @Override
    public Cache<K, V> get() {
        if (notInitiated.get()) {
            LOG.info(String.format("Cache provider for: %s is used with FAILSAFE implementation", name()));
        }
        return cache;
    }

    @Override
    public Long expireAfterWrite(TimeUnit timeUnit) {
        // The return after the throwing helper never runs. It is there because the helper is
        // declared void and the compiler still needs a value to return. The same holds for each
        // unsupported method below.
        throwUnsupportedOperation("expireAfterWrite");
        return null;
    }

    @Override
    public CacheBinding<K, V> expireAfterWrite(long duration, TimeUnit timeUnit) {
        throwUnsupportedOperation("expireAfterWrite with params");
        return null;
    }

    @Override
    public TypeLiteral<K> keyType() {
        return keyType;
    }

    @Override
    public CacheLoader<K, V> loader() {
        throwUnsupportedOperation("loader");
        return null;
    }

    @Override
    public CacheBinding<K, V> loader(Class<? extends CacheLoader<K, V>> loaderClass) {
        throwUnsupportedOperation("loader with class");
        return null;
    }

    @Override
    public long maximumWeight() {
        throwUnsupportedOperation("maximumWeight");
        return 0l;
    }

    @Override
    public CacheBinding<K, V> maximumWeight(long weight) {
        throwUnsupportedOperation("maximuWeight with param");
        return null;
    }

    @Override
    public long diskLimit() {
        throwUnsupportedOperation("diskLimit");
        return 0l;
    }

    @Override
    public CacheBinding<K, V> diskLimit(long limit) {
        throwUnsupportedOperation("diskLimit with param");
        return null;
    }

    @Override
    public String name() {
        // For plugin "myplugin" and cache "roles" this gives "myplugin.roles"; a null or empty
        // plugin gives just "roles".
        if (!Strings.isNullOrEmpty(plugin)) {
            return plugin + "." + name;
        }
        return name;
    }

    @Override
    public TypeLiteral<V> valueType() {
        return valType;
    }

    @Override
    public Weigher<K, V> weigher() {
        throwUnsupportedOperation("weigher");
        return null;
    }

    @Override
    public CacheBinding<K, V> weigher(Class<? extends Weigher<K, V>> weigherClass) {
        throwUnsupportedOperation("weigher with param");
        return null;
    }

    private void throwUnsupportedOperation(String operation) {
        // The message uses name(), so it carries the plugin prefix whenever one was injected.
        String msg = String.format("Usupported operation: %s called for provider for cache: %s", operation, name());
        LOG.error(msg);
        throw new UnsupportedOperationException(msg);
    }
}
