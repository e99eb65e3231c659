/*
 * Serves a Guava cache through Guice while also answering Gerrit's CacheBinding questions about
 * the cache's name, key type and value type. Until set() installs the real cache, get() hands out
 * a default cache built at construction and logs that the failsafe is in use. The binding's tuning
 * methods are not supported. Each one logs an error and throws UnsupportedOperationException, so
 * the null or zero returns after those calls are never reached.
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
 * Cache provider that hands out a plain, non-loading failsafe cache
 * until the real cache is set.
 *
 */
public class GerritVisiblePersistentCacheProvider<K, V>
		implements Provider<Cache<K, V>>, CacheBinding<K, V> {

	private static final Logger LOG =
		LoggerFactory.getLogger(GerritVisiblePersistentCacheProvider.class);

	GerritVisiblePersistentCacheProvider(
			String name,
			TypeLiteral<K> keyType,
			TypeLiteral<V> valType){

		this.name = name;
		this.keyType = keyType;
		this.valType = valType;
		notInitiated = new AtomicBoolean(true);

	}

	/**
	 * Optional injection: without a plugin name, name() returns the bare cache name.
	 */
	@Inject(optional=true)
	void setPluginName(final @PluginName String pluginName) {
			this.plugin = pluginName;
	}

	/**
	 * Callers that fetched the failsafe cache before this call keep that instance. Only later
	 * get() calls see the new one.
	 */
	void set(final Cache<K, V> cache){
		this.cache = cache;
		notInitiated.set(false); // mark cache provided
	}

	@Override
	public Cache<K, V> get() {
		if(notInitiated.get()) {
			LOG.info(String.format("Cache provider for: %s is used with FAILSAFE implementation",
					name()));
		}
		return cache;
	}

	public Long expireAfterWrite(TimeUnit timeUnit) {
		throwUnsupportedOperation("expireAfterWrite");
		return null;
	}

	@Override
	public CacheBinding<K, V> expireAfterWrite(long duration, TimeUnit timeUnit) {
		throwUnsupportedOperation("expireAfterWrite with params");
		return null;
	}

	public TypeLiteral<K> keyType() {
		return keyType;
	}

	public CacheLoader<K, V> loader() {
		throwUnsupportedOperation("loader");
		return null;
	}

	@Override
	public CacheBinding<K, V> loader(Class<? extends CacheLoader<K, V>> loaderClass) {
		throwUnsupportedOperation("loader with class");
		return null;
	}

	public long maximumWeight() {
		throwUnsupportedOperation("maximumWeight");
		return 0;
	}

	@Override
	public CacheBinding<K, V> maximumWeight(long weight) {
		throwUnsupportedOperation("maximuWeight with param");
		return null;
	}

	public String name() {
		// For plugin "p" and cache "c" the result is "p.c". A null or empty plugin name gives just
		// "c".
		if(!Strings.isNullOrEmpty(plugin)) {
			return plugin + '.' + name;
		}
		return name;
	}

	public TypeLiteral<V> valueType() {
		return valType;
	}

	public Weigher<K, V> weigher() {
		throwUnsupportedOperation("weigher");
		return null;
	}

	public CacheBinding<K, V> weigher(
			Class<? extends Weigher<K, V>> weigherClass) {

		throwUnsupportedOperation("weigher with param");
		return null;
	}

	private void throwUnsupportedOperation(String operation) {
		final String msg = String.format(
				"Usupported operation: %s called for provider for cache: %s",
				operation,
				name());
		LOG.error(msg);
		throw new UnsupportedOperationException(msg);
	}

	private final String name;
	private final TypeLiteral<K> keyType;
	private final TypeLiteral<V> valType;
	private final AtomicBoolean notInitiated;

	private String plugin;
	/**
	 * Built with no loader, size limit or expiry, so entries put into it stay until removed.
	 */
	private Cache<K, V> cache = (Cache<K, V>) CacheBuilder.newBuilder().build();
}
