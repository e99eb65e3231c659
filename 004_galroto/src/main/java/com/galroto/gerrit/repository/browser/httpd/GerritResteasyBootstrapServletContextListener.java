/*
 * Boots RESTEasy inside the Jetty context from Guice modules. When the servlet context starts, the
 * Guice-aware RESTEasy listener builds an injector from the modules that getModules returns and
 * registers the resources and providers bound in them. Both modules are injected here, so
 * ResteasyResourcesModule gets its own constructor arguments from the injector that creates this
 * listener.
 */
package com.galroto.gerrit.repository.browser.httpd;

import com.google.common.collect.Lists;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Singleton;

import java.util.List;

import javax.servlet.ServletContext;

import org.jboss.resteasy.plugins.guice.GuiceResteasyBootstrapServletContextListener;
import org.jboss.resteasy.plugins.providers.DefaultTextPlain;
import org.jboss.resteasy.plugins.providers.InputStreamProvider;
import org.jboss.resteasy.plugins.providers.StringTextStar;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

@Singleton
class GerritResteasyBootstrapServletContextListener extends GuiceResteasyBootstrapServletContextListener {

    private final SerializersModule serializersModule;

    private final ResteasyResourcesModule resourcesModule;

    @Inject
    GerritResteasyBootstrapServletContextListener(final SerializersModule serializersModule, final ResteasyResourcesModule
            resourcesModule)
    {
        this.resourcesModule = resourcesModule;
        this.serializersModule = serializersModule;
    }

    @Override
    protected List<Module> getModules(final ServletContext context) {
        return Lists.newArrayList(resourcesModule, serializersModule);
    }

    @Singleton
    private static class SerializersModule extends AbstractModule {

        @Override
        protected void configure() {
            this.bind(StringTextStar.class);
            this.bind(ResteasyJackson2Provider.class);
            this.bind(DefaultTextPlain.class);
            this.bind(InputStreamProvider.class);
        }
    }
}
