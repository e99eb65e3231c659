/*
 * Subclasses bind their servlets in bindServlets, between the request-context filter and a final
 * catch-all that answers unmatched paths with 404.
 */
package com.galroto.gerrit.httpd;

import com.google.gerrit.httpd.RequestContextFilter;
import com.google.inject.servlet.ServletModule;

public abstract class HttpdServletModule extends ServletModule {

    @Override
    protected final void configureServlets() {
        install(RequestContextFilter.module());
        bindServlets();

        serve("*").with(UnhandledEndPointServlet.class);
    }

    protected abstract void bindServlets();
}
