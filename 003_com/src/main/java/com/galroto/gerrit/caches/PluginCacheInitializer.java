/*
 * Builds a separate Guice injector that holds the plugin's persistent H2 caches and hands out
 * loader-aware views of them. The constructor gathers the base modules, including the
 * CacheParameters cache. Lifecycle.start calls initialize, which adds subclass modules through
 * addModules, creates the injector, instantiates every recorded cache key and starts the
 * LifecycleManager; Lifecycle.stop stops that manager. getCache reads from that injector, so it
 * can only be called after initialize has run.
 */
package com.galroto.gerrit.caches;

import com.google.common.cache.Cache;
import com.google.common.collect.Lists;
import com.google.gerrit.extensions.events.LifecycleListener;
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

import java.io.File;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.h2.constant.SysProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PluginCacheInitializer {

  /**
   * Registered as a lifecycle listener by module(), which ties the cache injector's start and stop
   * to the plugin's lifecycle.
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
      initializer.manager.stop();
    }
  }

  /**
   * Records the key of each cache it declares, so that createBindings can force those caches into
   * existence once the injector exists.
   */
  public static abstract class PluginCacheModule extends CacheModule {
    private final Collection<Key<?>> bindings;

    public PluginCacheModule() {
      this.bindings = Lists.newLinkedList();
    }

    public static <K, V> Key<Cache<K, V>> getKey(String name, TypeLiteral<K> keyType, TypeLiteral<V> valType) {
      Type type = Types.newParameterizedType(Cache.class, keyType.getType(),
          valType.getType());
      // getCache looks caches up with this key, so it has to match the name and the types used
      // when the cache was declared.
      return (Key<Cache<K, V>>) Key.get(type,
          Names.named(name));
    }

    public Collection<Key<?>> getBindings() {
      return bindings;
    }

    @Override
    protected <K, V> CacheBinding<K, V> cache(String name, TypeLiteral<K> keyType, TypeLiteral<V> valType) {
      // The key is recorded before delegating, and only for caches declared through this method.
      bindings.add(getKey(name, keyType, valType));
      return super.cache(name, keyType, valType);
    }
  }

  /**
   * Carries the plugin's own injector into the separate cache injector as a bound instance.
   */
  public static class PluginInjectorHolder {
    public final Injector pluginConfigurator;

    public PluginInjectorHolder(Injector pluginConfigurator) {
      this.pluginConfigurator = pluginConfigurator;
    }
  }

  private static final Logger LOG = LoggerFactory
      .getLogger(PluginCacheInitializer.class);

  private final LifecycleManager manager;
  /**
   * Collected in insertion order and passed together to Guice.createInjector in initialize.
   */
  private final List<Module> modules = new LinkedList<Module>();
  /**
   * Null until initialize runs, and getCache dereferences it.
   */
  private Injector configurator;
  private final Collection<PluginCacheModule> cacheModules;

  @Inject
  PluginCacheInitializer(@SitePath final File sitePath, final Injector pluginConfigurator) {

    // Gives the cache injector the site path, the plugin injector holder, an empty DynamicSet of
    // CacheRemovalListener and the H2CacheWithClassLoader factory.
    final Module additionalConfigurationModule = new AbstractModule() {

      @Override
      protected void configure() {
        bind(PluginInjectorHolder.class).toInstance(new PluginInjectorHolder(pluginConfigurator));
        bind(File.class).annotatedWith(SitePath.class).toInstance(sitePath);
        DynamicSet.setOf(binder(), CacheRemovalListener.class);
        install(new FactoryModuleBuilder().build(H2CacheWithClassLoader.Factory.class));
      }
    };
    modules.add(additionalConfigurationModule);
    modules.add(new GerritServerConfigModule());
    modules.add(new DefaultCacheFactory.Module());

    this.manager = new LifecycleManager();
    this.cacheModules = Lists.newLinkedList();

    addModule(CacheParameters.module());
    
  }
  
  public <K, V> Cache<K, V> getCache(String name, Class<K> key, Class<V> value, ClassLoader loader) {
    // The cast assumes the bound instance is an H2CacheImpl; any other implementation fails here
    // with a ClassCastException.
    final H2CacheImpl<K, V> cache = (H2CacheImpl<K, V>) configurator.getInstance(PluginCacheModule.getKey(name, TypeLiteral.get(key), TypeLiteral.get(value)));
    H2CacheWithClassLoader.Factory factory = configurator.getInstance(H2CacheWithClassLoader.Factory.class);
    return (Cache<K, V>) factory.create(cache, loader);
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
   * Java picks this overload over the plain Module one for cache modules, which also go into
   * cacheModules so that their keys get instantiated.
   */
  protected <T extends PluginCacheModule> PluginCacheInitializer addModule(T module) {
    cacheModules.add(module);
    modules.add(module);
    return this;
  }
  
  protected PluginCacheInitializer addModule(Module module) {
      modules.add(module);
      return this;
  }

  /**
   * Called from initialize before the injector is created; modules added after that point are not
   * used.
   */
  protected abstract void addModules();

  private void createBindings(Injector configurator) {
    for (PluginCacheModule module : cacheModules) {
      for (Key<?> key : module.getBindings()) {
        // The returned instance is discarded; the call only makes Guice build the cache before the
        // lifecycle manager starts.
        configurator.getInstance(key);
      }
    }
  }

  private void initialize() {
    // Only a warning: startup continues, but the class loader swap in H2CacheWithClassLoader
    // depends on this H2 setting.
    if (!SysProperties.USE_THREAD_CONTEXT_CLASS_LOADER) {
      LOG.warn("-Dh2.useThreadContextClassLoader=true needs to be added to javaOptions in container section of gerrit.config in order to have TeamForge Commit Object persistent queue working");
    }
    addModules();
    this.configurator = Guice.createInjector(modules);
    createBindings(configurator);
    manager.add(configurator);
    manager.start();
  }

}
