/*
 * Builds a standalone Guice injector holding a plugin's H2-backed persistent caches, and hands
 * them out wrapped for the plugin's class loader. The constructor seeds the module list with the
 * site path, secure store class name, Gerrit server config and the default H2 cache factory. On
 * plugin start, Lifecycle calls initialize. initialize lets the subclass add modules through
 * addModules, creates the injector, forces each recorded cache and starts a private
 * LifecycleManager; Lifecycle.stop stops that manager. getCache needs that start to have happened,
 * because configurator stays null until then.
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

/**
 * Helper class to ease up creation of managed persistent caches.
 */
public abstract class PluginCacheInitializer {

    /**
     * Lifecycle handler for persistent caches lifecycle.
     *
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
            // Reaches the outer instance's private manager directly; stopping it stops the
            // listeners registered from the cache injector.
            this.initializer.manager.stop();
        }
    }

    /**
     * Extended {@link com.google.gerrit.server.cache.CacheModule} which creates bindings for registered caches
     * when called within context.
     */
    public static abstract class PluginCacheModule extends CacheModule {

        /**
         * Keys of the caches declared through the TypeLiteral overload of cache, read later by
         * createBindings.
         */
        private final Collection<Key<?>> bindings = Lists.newLinkedList();

        public static <K, V> Key<Cache<K, V>> getKey(String name, TypeLiteral<K> keyType, TypeLiteral<V> valType) {
            Type type = Types.newParameterizedType(Cache.class,
                                                   keyType.getType(),
                                                   valType.getType());

            return (Key<Cache<K, V>>) Key.get(type, Names.named(name));
        }

        public Collection<Key<?>> getBindings() {
            return bindings;
        }

        @Override
        protected <K, V> CacheBinding<K, V> cache(String name, TypeLiteral<K> keyType, TypeLiteral<V> valType) {
            bindings.add(PluginCacheModule.getKey(name, keyType, valType));
            return super.cache(name, keyType, valType);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(PluginCacheInitializer.class);

    private final LifecycleManager manager;
    private final List<Module> modules;
    private Injector configurator;
    private final Collection<PluginCacheModule> cacheModules;

    private final ClassLoader pluginClassLoader;

    @Inject
    protected PluginCacheInitializer(final @SitePath Path sitePath,
                                     final @SecureStoreClassName String secureStoreClassName) {
        // getClass() is the concrete subclass, so this is the loader that loaded the plugin's own
        // class.
        this.pluginClassLoader = this.getClass().getClassLoader();
        this.modules = new LinkedList<>();
        // Guice.createInjector later makes a new root injector that inherits nothing from the
        // plugin's injector. So the site path and secure store name given to this constructor are
        // bound again as instances. An empty CacheRemovalListener set is declared, and the
        // H2CacheWithClassLoader factory is installed.
        Module additionalConfigurationModule = new AbstractModule() {
            @Override
            protected void configure() {
                bind(String.class).annotatedWith(SecureStoreClassName.class).toInstance(secureStoreClassName);
                bind(Path.class).annotatedWith(SitePath.class).toInstance(sitePath);

                DynamicSet.setOf(binder(), CacheRemovalListener.class);
                install(new FactoryModuleBuilder().build(H2CacheWithClassLoader.Factory.class));
            }
        };
        this.modules.add(additionalConfigurationModule);
        this.modules.add(new GerritServerConfigModule());
        this.modules.add(new DefaultCacheFactory.Module());
        this.manager = new LifecycleManager();
        this.cacheModules = Lists.newLinkedList();
    }

    /**
     * You can use it similarly to getInstance of guice
     * @param name cache name
     * @param key key class
     * @param value value class
     * @return cache proxy which is used to access shared persistent cache
     */
    public <K, V> Cache<K, V> getCache(String name, Class<K> key, Class<V> value) {
        // Casts on the assumption that the default H2 factory built the bound cache. Registration
        // throws IllegalArgumentException when GerritVisiblePersistentCacheModule never declared a
        // cache of this name.
        H2CacheImpl<K, V> cache = (H2CacheImpl<K, V>) configurator.getInstance(PluginCacheModule.getKey(name, TypeLiteral.get(key), TypeLiteral.get(value)));
        H2CacheWithClassLoader.Factory factory = configurator.getInstance(H2CacheWithClassLoader.Factory.class);
        Cache<K, V> retCache = (Cache<K, V>) factory.create(cache, pluginClassLoader);
        GerritVisiblePersistentCacheModule.makeCacheVisibleInGerrit(name, retCache);
        return retCache;
    }

    /**
     * Helper method to add GerritVisible context to fake cache binder.
     * @see GerritVisiblePersistentCacheProvider there is a setter for the internal cache
     */
    public <K, V> Cache<K, V> getCache(String name, Class<K> key, Class<V> value, Cache<K, V> cacheWrapper) {
        // Unlike the overload above, this one gives Gerrit cacheWrapper, while the caller receives
        // a new class-loader wrapper around the same H2 cache.
        H2CacheImpl<K, V> cache = (H2CacheImpl<K, V>) configurator.getInstance(PluginCacheModule.getKey(name, TypeLiteral.get(key), TypeLiteral.get(value)));
        H2CacheWithClassLoader.Factory factory = configurator.getInstance(H2CacheWithClassLoader.Factory.class);
        GerritVisiblePersistentCacheModule.makeCacheVisibleInGerrit(name, cacheWrapper);
        return (Cache<K, V>) factory.create(cache, pluginClassLoader);
    }

    /**
     * Configures {@link Lifecycle} listener.
     * @return {@link com.google.gerrit.lifecycle.LifecycleModule} to be bound in {@link com.google.inject.AbstractModule#configure()} method
     */
    public static LifecycleModule module() {
        return new LifecycleModule() {
            @Override
            protected void configure() {
                // Lifecycle asks for a PluginCacheInitializer, so the outer injector must also
                // bind this abstract type to a concrete subclass.
                listener().to(Lifecycle.class);
            }
        };
    }

    /**
     * This overload is chosen only when the argument's static type is PluginCacheModule. A cache
     * module passed as a plain Module lands in the other overload, and createBindings does not
     * force its caches.
     */
    protected <T extends PluginCacheModule> PluginCacheInitializer addModule(T module) {
        this.cacheModules.add(module);
        this.modules.add(module);
        return this;
    }

    protected PluginCacheInitializer addModule(Module module) {
        this.modules.add(module);
        return this;
    }

    /**
     * Called once from initialize, before the injector is built; modules added after that point
     * never reach the injector.
     */
    protected abstract void addModules();

    private void createBindings(Injector configurator) {
        for (PluginCacheModule module: this.cacheModules) {
            for (Key<?> key: module.getBindings()) {
                // Fetching each key forces its cache to be created now, during start, rather than
                // at the first getCache.
                configurator.getInstance(key);
            }
        }
    }

    private void initialize() {
        // The class loader switches here and in H2CacheWithClassLoader depend on H2 reading the
        // thread context class loader, which this system property turns on.
        if (!SysProperties.USE_THREAD_CONTEXT_CLASS_LOADER) {
            LOG.warn("-Dh2.useThreadContextClassLoader=true needs to be added to javaOptions in container section of gerrit.config in order to have plugin persistence caches working");
        }
        this.addModules();
        this.modules.add(new AbstractModule() {
            @Override
            protected void configure() {
                // Gives the standalone injector an empty DynamicMap of caches as its binding for
                // that type.
                bind(new TypeLiteral<DynamicMap<Cache<?, ?>>>() {}).toInstance(DynamicMap.emptyMap());
            }
        });
        this.configurator = Guice.createInjector(this.modules);
        this.createBindings(configurator);
        // Registers the lifecycle listeners bound in the new injector and starts them under the
        // plugin loader. The caller's loader is restored even if start throws.
        this.manager.add(this.configurator);
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(pluginClassLoader);
        try {
            this.manager.start();
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }
}
