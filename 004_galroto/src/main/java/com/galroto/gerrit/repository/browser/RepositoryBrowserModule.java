/*
 * Wires the repository browser into the plugin's Guice setup. configure first checks the TeamForge
 * version found by the discoverer and, below 8.1, returns without installing anything; otherwise
 * it installs the cache registration, TeamForge API and metadata modules, the listen-URI
 * configuration, the HTTP server and container modules, and the cache initializer, then binds the
 * synchronizer factory. A provider method builds the WebEnv from a child injector carrying
 * Gerrit's HTTP module.
 */
package com.galroto.gerrit.repository.browser;

import com.galroto.gerrit.TeamForgeApiModule;
import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.galroto.gerrit.caches.RepositoryBrowserCachesInitializer;
import com.galroto.gerrit.meta.TeamForgeMetaModule;
import com.galroto.gerrit.repository.browser.caches.CachesRegistrationModule;
import com.galroto.gerrit.repository.browser.httpd.ContainerModule;
import com.galroto.gerrit.repository.browser.httpd.RepositoryBrowserHttpdServerModule;
import com.galroto.gerrit.repository.browser.rest.ExpiringSynchronizers;
import com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer;
import com.google.gerrit.extensions.config.FactoryModule;
import com.google.gerrit.server.plugins.PluginGuiceEnvironment;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Guice module of the repository browser; binds nothing unless the
 * TeamForge version supports it.
 */
public class RepositoryBrowserModule extends FactoryModule {
    /**
     * A Provider, so the version is looked up only when configure runs, not when the module is
     * constructed.
     */
    private final Provider<TeamForgeVersionDiscoverer> versionProvider;
    private final CachesRegistrationModule cachesRegistrator;

    @Inject
    RepositoryBrowserModule(Provider<TeamForgeVersionDiscoverer> versionProvider,
                            CachesRegistrationModule cachesRegistrator) {
        this.versionProvider = versionProvider;
        this.cachesRegistrator = cachesRegistrator;
    }

    @Override
    protected void configure() {
        if (!isRepositoryBrowserEnabled()) {
            return;
        }

        install(cachesRegistrator);
        install(new TeamForgeApiModule());
        install(new TeamForgeMetaModule());
        install(new RepositoryBrowserConfigurationModule());
        install(new RepositoryBrowserHttpdServerModule());
        install(new ContainerModule());
        install(RepositoryBrowserCachesInitializer.module());

        factory(ExpiringSynchronizers.Factory.class);

        // Eager singleton, so the cache initializer is created when the injector is built rather
        // than on first request.
        bind(PluginCacheInitializer.class)
                .to(RepositoryBrowserCachesInitializer.class)
                .asEagerSingleton();
    }

    @Provides @Singleton WebEnv getSyncEnv(Injector injector, PluginGuiceEnvironment env) {
        List<Module> modules = new ArrayList<Module>();
        modules.add(WebEnv.getGerritHttpModule(env));
        // The child injector inherits every binding of the current injector and adds the Gerrit
        // HTTP module on top, so the WebEnv sees both.
        Injector webInjector = injector.createChildInjector(modules);
        return new WebEnv(webInjector);
    }

    /**
     * The repository browser is supported since TeamForge 8.1.
     * @return true if TeamForge supports required API, false otherwise.
     */
    private boolean isRepositoryBrowserEnabled() {
        // Compares numeric version codes: the browser is enabled when the discovered code is at
        // least the 8.1 code, so later versions also qualify.
        return TeamForgeVersionDiscoverer.Version.VERSION_81.code <= versionProvider.get().get().code;
    }
}
