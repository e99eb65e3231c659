/*
 * Binds the sync HTTP server and registers its Lifecycle so Gerrit starts and stops it.
 */
package com.galroto.gerrit.httpd;

import com.google.gerrit.lifecycle.LifecycleModule;

public class HttpdServerModule extends LifecycleModule {

    @Override
    protected void configure() {
        bind(HttpdServer.class);
        listener().to(HttpdServer.Lifecycle.class);
    }
}
