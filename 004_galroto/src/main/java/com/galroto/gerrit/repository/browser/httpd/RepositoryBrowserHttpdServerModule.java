/*
 * Binds the repository browser server and registers its Lifecycle, so Gerrit starts and stops the
 * Jetty server.
 */
package com.galroto.gerrit.repository.browser.httpd;

import com.google.gerrit.lifecycle.LifecycleModule;

public class RepositoryBrowserHttpdServerModule extends LifecycleModule {

    @Override
    protected void configure() {
        bind(RepositoryBrowserHttpdServer.class);
        listener().to(RepositoryBrowserHttpdServer.Lifecycle.class);
    }
}
