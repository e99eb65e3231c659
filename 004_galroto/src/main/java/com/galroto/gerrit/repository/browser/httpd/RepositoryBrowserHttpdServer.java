/*
 * Runs a separate embedded Jetty server for the repository browser REST API, driven by Gerrit's
 * lifecycle. The constructor builds the whole server: one connector from the listen URI, and one
 * context at /git/api where the RESTEasy dispatcher serves every path behind the CORS filter.
 * Nothing listens until Lifecycle.start calls Server.start. The URI scheme picks plain HTTP or
 * TLS.
 */
package com.galroto.gerrit.repository.browser.httpd;

import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.repository.browser.RepositoryBrowserConfigurationModule;
import com.galroto.gerrit.repository.browser.annotations.RepositoryBrowserListenUri;
import com.galroto.gerrit.repository.browser.filter.ApiOriginFilter;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletContextListener;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jgit.lib.Config;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

@Singleton
public class RepositoryBrowserHttpdServer {

    /**
     * Registered by RepositoryBrowserHttpdServerModule. Failures in start or stop are rethrown
     * unchecked with the cause kept, so Gerrit sees them.
     */
    static class Lifecycle implements LifecycleListener {
        private final RepositoryBrowserHttpdServer server;

        @Inject
        public Lifecycle(final RepositoryBrowserHttpdServer server) {
            this.server = server;
        }

        @Override
        public void start() {
            try {
                this.server.httpd.start();
            }
            catch (Exception e) {
                throw new IllegalStateException(
                    "Unable to start Repository Browser daemon", e);
            }
        }

        @Override
        public void stop() {
            try {
                this.server.httpd.stop();
                // join blocks until the server's threads end, so stop returns only once the server
                // is down.
                this.server.httpd.join();
            }
            catch (Exception e) {
                throw new IllegalStateException(
                    "Unable to stop Repository Browser daemon", e);
            }
        }
    }

    /**
     * Appears only in error messages, where it names the configuration key the listen URI came
     * from.
     */
    private static final String LISTEN_CFG_NAME = String.format("%s.%s", "repository-browser", "listenUrl");

    public static final String REPOSITORY_BROWSER_CONTEXT_PATH = "/git/api";

    private final Server httpd;

    private final SitePaths site;

    @Inject
    RepositoryBrowserHttpdServer(final SitePaths site,
                                 final WebEnv env,
                                 @GerritServerConfig final Config cfg,
                                 @RepositoryBrowserListenUri final URI listenUri)
    {

        this.site = site;

        httpd = new Server();
        httpd.setConnectors(listen(httpd, cfg, listenUri));

        ServletContextHandler repositoryBrowser = makeContext(env.webInjector);
        httpd.setHandler(repositoryBrowser);

        // Jetty registers no JVM shutdown hook of its own; stopping is left to Lifecycle.stop.
        httpd.setStopAtShutdown(false);
    }

    private ServletContextHandler makeContext(Injector injector) {
        final ServletHolder holder = new ServletHolder(HttpServletDispatcher.class);
        final ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath(REPOSITORY_BROWSER_CONTEXT_PATH);
        handler.addServlet(holder, "/*");
        // The listener creates the RESTEasy deployment when the context starts, and the dispatcher
        // depends on that deployment.
        final ServletContextListener contextListener = injector.getInstance(GerritResteasyBootstrapServletContextListener
                .class);
        handler.addEventListener(contextListener);

        final FilterHolder filterHolder = new FilterHolder(injector.getInstance(ApiOriginFilter.class));
        handler.addFilter(filterHolder, "/*", null);

        return handler;
    }

    private Connector[] listen(Server server, Config cfg, URI listenUri) {
        int defaultPort = RepositoryBrowserConfigurationModule.DEFAULT_PORT;

        ServerConnector connector = getConnector(listenUri, server, cfg);
        try {
            // A wildcard authority such as "*:8080" is not a valid server authority, so
            // java.net.URI leaves the host null.
            if (listenUri.getHost() == null && (listenUri.getAuthority().equals("*") || listenUri.getAuthority().startsWith("*:"))) {
                URI r = new URI(listenUri.toString().replace('*', 'A')).parseServerAuthority();
                connector.setHost(null);
                connector.setPort(0 < r.getPort() ? r.getPort() : defaultPort);
            }
            else {
                // Throws URISyntaxException when the authority is not host[:port]; the catch below
                // rethrows it as IllegalArgumentException.
                URI r = listenUri.parseServerAuthority();
                connector.setHost(r.getHost());
                connector.setPort(0 < r.getPort() ? r.getPort() : defaultPort);
            }
        }
        catch (URISyntaxException e) {
            String msg = String.format("Invalid value %s in %s", listenUri, LISTEN_CFG_NAME);
            throw new IllegalArgumentException(msg, e);
        }
        // Lets the port be bound again right after a restart, while old sockets may still linger.
        connector.setReuseAddress(true);
        return new Connector[]{connector};
    }

    private ServerConnector getConnector(URI listenUri, Server server, Config cfg) {
        HttpConfiguration config = defaultConfig();
        // Scheme comparison is exact, so "HTTP" or "HTTPS" fall through to the
        // unsupported-protocol error.
        if ("http".equals(listenUri.getScheme())) {
            return newServerConnector(server, 1, config);
        }
        else if ("https".equals(listenUri.getScheme())) {
            SslContextFactory ssl = new SslContextFactory();
            // One keystore file serves as both key store and trust store, with one password read
            // from the config or a built-in default when unset.
            File keystore = getFile(cfg, "sslkeystore", "etc/keystore");
            String password = cfg.getString("teamforge", null, "sslkeypassword");
            if (password == null) {
                password = "teamforge";
            }
            ssl.setKeyStorePath(keystore.getAbsolutePath());
            ssl.setTrustStorePath(keystore.getAbsolutePath());
            ssl.setKeyStorePassword(password);
            ssl.setTrustStorePassword(password);
            return new ServerConnector(server,
                    null,
                    null,
                    null,
                    0,
                    1,
                    new SslConnectionFactory(ssl, "http/1.1"),
                    new HttpConnectionFactory(config)
            );
        }
        else {
            String msg = String.format("Unsupported protocol %s in %s", listenUri.getScheme(), LISTEN_CFG_NAME);
            throw new IllegalArgumentException(msg);
        }
    }

    private HttpConfiguration defaultConfig() {
        HttpConfiguration config = new HttpConfiguration();
        config.setRequestHeaderSize(16386);
        config.setSendServerVersion(false);
        config.setSendDateHeader(true);
        return config;
    }

    private ServerConnector newServerConnector(Server server, int acceptors, HttpConfiguration config) {
        return new ServerConnector(server, null, null, null, 0, acceptors, new HttpConnectionFactory(config));
    }

    /**
     * Reads httpd.<name> from the Gerrit config; a missing or empty value falls back to def, and
     * the path is resolved through SitePaths.
     */
    private File getFile(Config cfg, String name, String def) {
        String path = cfg.getString("httpd", null, name);
        if (path == null || path.length() == 0) {
            path = def;
        }
        return site.resolve(path).toFile();
    }
}
