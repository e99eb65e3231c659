/*
 * Builds and runs a separate Guice injector that holds a plugin's Gerrit caches. The subclass
 * contributes cache modules in addModules(). initialize() adds those, plus site path, secure
 * store, server config and the default H2 cache factory, then creates the injector, instantiates
 * every declared cache and starts a LifecycleManager under the plugin's class loader. The
 * Lifecycle listener calls initialize() on start and stops that manager on stop. getCache reads
 * from the injector, so it works only after initialize() has run; before that, configurator is
 * null.
 */
package com.galroto.gerrit.caches;

import com.google.common.cache.Cache;
import com.google.common.collect.Lists;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.extensions.registration.DynamicMap;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.lifecycle.LifecycleManager;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.gerrit.server.cache.CacheBinding;
import com.google.gerrit.server.cache.CacheModule;
import com.google.gerrit.server.cache.CacheRemovalListener;
import com.google.gerrit.server.cache.h2.DefaultCacheFactory;
import com.google.gerrit.server.cache.h2.H2CacheImpl;
import com.google.gerrit.server.config.GerritServerConfigModule;
import com.google.gerrit.server.config.SitePath;
import com.google.gerrit.server.securestore.SecureStoreClassName;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;
import com.google.inject.util.Types;

import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.h2.engine.SysProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PluginCacheInitializer {
	/**
	 * Bound by module() as a lifecycle listener, so the host's start and stop events drive the
	 * private injector.
	 */
	public static class Lifecycle implements LifecycleListener {
		private final PluginCacheInitializer initializer;

		@Inject
		public Lifecycle(PluginCacheInitializer initializer) {
			this.initializer = initializer;
		}

		@Override
		public void start() {
			initializer.initialize();
		}

		@Override
		public void stop() {
			// Stops only the private manager; the injector and its caches are not rebuilt until
			// start runs initialize() again.
			initializer.manager.stop();
		}
	}

	/**
	 * CacheModule that records a Key for every cache declared through cache(...), so the
	 * initializer can later instantiate each one by key.
	 */
	public static abstract class PluginCacheModule extends CacheModule {
		private final Collection<Key<?>> bindings = Lists.newLinkedList();

		public static <K, V> Key<Cache<K, V>> getKey(String name,
				TypeLiteral<K> keyType, TypeLiteral<V> valType) {
			Type type = Types.newParameterizedType(Cache.class,
					keyType.getType(), valType.getType());
			return (Key<Cache<K, V>>) Key.get(type, Names.named(name));
		}

		public Collection<Key<?>> getBindings() {
			return bindings;
		}

		@Override
		protected <K, V> CacheBinding<K, V> cache(String name,
				TypeLiteral<K> keyType, TypeLiteral<V> valType) {
			// The key is recorded before the binding is made, so getBindings lists every cache
			// this module declared through cache(...), in declaration order.
			bindings.add(getKey(name, keyType, valType));
			return super.cache(name, keyType, valType);
		}
	}

	private final static Logger LOG = LoggerFactory
			.getLogger(PluginCacheInitializer.class);
	private final LifecycleManager manager;
	private final List<Module> modules;
	/**
	 * Assigned only in initialize(); getCache dereferences it.
	 */
	private Injector configurator;
	/**
	 * Subset of modules whose recorded cache keys createBindings resolves.
	 */
	private final Collection<PluginCacheModule> cacheModules;
	/**
	 * The loader of the concrete subclass, which is the plugin's loader. It becomes the context
	 * loader during startup and in every cache wrapper.
	 */
	private final ClassLoader pluginClassLoader;

	@Inject
	protected PluginCacheInitializer(@SitePath final Path sitePath,
			final @SecureStoreClassName String secureStoreClassName) {
		this.pluginClassLoader = getClass().getClassLoader();
		this.modules = new LinkedList<Module>();
		// Supplies the bindings Gerrit's config and cache modules require, taken from values
		// injected into this initializer: site path, secure store class name, a set of removal
		// listeners and the wrapper factory.
		Module additionalConfigurationModule = new AbstractModule() {
			@Override
			protected void configure() {
				bind(String.class)
						.annotatedWith(SecureStoreClassName.class)
						.toInstance(secureStoreClassName);
				bind(Path.class).annotatedWith(SitePath.class).toInstance(
						sitePath);
				DynamicSet.setOf(binder(), CacheRemovalListener.class);
				install(new FactoryModuleBuilder()
						.build(H2CacheWithClassLoader.Factory.class));
			}
		};
		this.modules.add(additionalConfigurationModule);
		this.modules.add(new GerritServerConfigModule());
		this.modules.add(new DefaultCacheFactory.Module());
		this.manager = new LifecycleManager();
		this.cacheModules = Lists.newLinkedList();
	}

	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getCache(String name, Class<K> key, Class<V> value) {
		// The cast assumes the named cache was built by the H2 cache factory, for example one
		// declared with persist; any other implementation fails the cast.
		H2CacheImpl<K, V> cache = (H2CacheImpl<K, V>) configurator
				.getInstance(PluginCacheModule.<K, V> getKey(name,
						TypeLiteral.get(key), TypeLiteral.get(value)));
		H2CacheWithClassLoader.Factory factory = configurator
				.getInstance(H2CacheWithClassLoader.Factory.class);
		@SuppressWarnings("unchecked")
		Cache<K, V> retCache = (Cache<K, V>) factory.create(cache,
				pluginClassLoader);
		// Registers the class-loader wrapper itself under name.
		GerritVisiblePersistentCacheModule.makeCacheVisibleInGerrit(name,
				retCache);
		return retCache;
	}

	/**
	 * Variant for callers that front the cache with their own object. The caller's cacheWrapper is
	 * registered under name, while the class-loader wrapper is returned for the caller to store
	 * into. PluginH2CacheContainer uses this and passes itself.
	 */
	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getCache(String name, Class<K> key,
			Class<V> value, Cache<K, V> cacheWrapper) {
		H2CacheImpl<K, V> cache = (H2CacheImpl<K, V>) configurator
				.getInstance(PluginCacheModule.<K, V> getKey(name,
						TypeLiteral.get(key), TypeLiteral.get(value)));
		H2CacheWithClassLoader.Factory factory = configurator
				.getInstance(H2CacheWithClassLoader.Factory.class);
		GerritVisiblePersistentCacheModule.makeCacheVisibleInGerrit(name,
				cacheWrapper);
		return (Cache<K, V>) factory.create(cache, pluginClassLoader);
	}

	public static LifecycleModule module() {
		return new LifecycleModule() {
			@Override
			protected void configure() {
				listener().to(Lifecycle.class);
			}

		};
	}

	/**
	 * Cache modules go into both lists, so their caches are installed and also eagerly created by
	 * createBindings.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends PluginCacheModule> PluginCacheInitializer addModule(
			T module) {
		this.cacheModules.add(module);
		this.modules.add(module);
		return this;
	}

	protected PluginCacheInitializer addModule(Module module) {
		this.modules.add(module);
		return this;
	}

	/**
	 * Called once at the start of each initialize(), before the injector exists. Implementations
	 * register their modules through addModule.
	 */
	protected abstract void addModules();

	/**
	 * Resolving each recorded key forces every declared cache to be created now, before the
	 * lifecycle manager starts, instead of on first getCache.
	 */
	private void createBindings(Injector configurator) {
		for (PluginCacheModule module : cacheModules) {
			for (Key<?> key : module.getBindings()) {
				configurator.getInstance(key);
			}
		}
	}

	private void initialize() {
		// The check only logs a warning; initialization continues either way.
		if (!SysProperties.USE_THREAD_CONTEXT_CLASS_LOADER) {
			LOG.warn("-Dh2.useThreadContextClassLoader=true needs to be added "
					+ "to javaOptions in container section of gerrit.config in order to have plugin "
					+ "persistence caches working");
		}
		addModules();
		// Appended after the subclass modules, so it always binds an empty DynamicMap of caches
		// inside this injector.
		modules.add(new AbstractModule() {
			@Override
			protected void configure() {
				bind(new TypeLiteral<DynamicMap<Cache<?, ?>>>() {
				}).toInstance(DynamicMap.<Cache<?, ?>> emptyMap());
			}
		});
		this.configurator = Guice.createInjector(modules);
		createBindings(configurator);
		// The manager picks up the injector's lifecycle listeners; the injector must exist first.
		manager.add(configurator);
		ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
		// Listeners started by the manager, such as the H2 cache factory, run with the plugin
		// loader as context and see its classes.
		Thread.currentThread().setContextClassLoader(pluginClassLoader);
		try {
			manager.start();
		} finally {
			Thread.currentThread().setContextClassLoader(oldLoader);
		}
	}
}
