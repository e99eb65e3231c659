/*
 * Runs an embedded Jetty server for the sync API on the configured listen URI. The constructor
 * builds the server completely but starts nothing. It chooses a connector by URI scheme, binds it
 * to the URI's host and port, and mounts a servlet context under /api that routes requests through
 * Guice. The nested Lifecycle starts Jetty before the periodic schedulers, stops them in reverse
 * order, then waits for Jetty to end. A bad URI or an unsupported scheme surfaces as
 * IllegalArgumentException during construction.
 */
package com.galroto.gerrit.httpd;

import com.galroto.gerrit.Constants;
import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.annotations.SyncServerListenUri;
import com.galroto.gerrit.schedulers.PeriodicScheduler;
import com.galroto.gerrit.schedulers.PeriodicSchedulersRunner;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.GuiceServletContextListener;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jgit.lib.Config;

@Singleton
public class HttpdServer {
    /**
     * Created and configured in the constructor; only Lifecycle starts and stops it.
     */
    private final Server httpd;

    private final SitePaths site;
    private final URI listenUri;

    static class Lifecycle extends PeriodicSchedulersRunner {
        private final HttpdServer syncServer;

        @Inject
        Lifecycle(HttpdServer syncServer, DynamicSet<PeriodicScheduler> periodicSchedulers) {
            super(periodicSchedulers);
            this.syncServer = syncServer;
        }

        @Override
        public void start() {
            try {
                // Jetty starts before the schedulers. If Jetty fails, the schedulers are not
                // started and the error is wrapped.
                syncServer.httpd.start();
                super.start();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to start TeamForge Sync daemon", e);
            }
        }

        @Override
        public void stop() {
            try {
                // Reverses the start order: schedulers stop first, then Jetty, and join blocks
                // until Jetty's threads have ended.
                super.stop();
                syncServer.httpd.stop();
                syncServer.httpd.join();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to stop TeamForge Sync daemon", e);
            }
        }
    }

    @Inject
    HttpdServer(@GerritServerConfig Config cfg,
            SitePaths site,
            WebEnv env,
            @SyncServerListenUri final URI listenUri) {
        this.site = site;
        this.listenUri = listenUri;
        httpd = new Server();
        httpd.setConnectors(listen(httpd, cfg));
        Handler syncApp = makeContext(env);
        httpd.setHandler(syncApp);
        // No JVM shutdown hook is registered; stopping is left to Lifecycle.
        httpd.setStopAtShutdown(false);
    }

    private Connector[] listen(Server server, Config cfg) {
        int defaultPort = Constants.Config.DEFAULT_SYNC_SERVER_LISTEN_PORT; // Used when the listen URI has no port
        ServerConnector connector = getConnector(listenUri, server, cfg);
        try {
          if (listenUri.getHost() == null
              && (listenUri.getAuthority().equals("*")
                  || listenUri.getAuthority().startsWith("*:"))) {
            // Bind to all IPv4 and IPv6 addresses (any local address).
            // parseServerAuthority() doesn't throw an exception for '*'
            // but returns null for getHost().
            URI r = new URI(listenUri.toString().replace('*', 'A')).parseServerAuthority();
            // A null host makes the connector bind every local address.
            connector.setHost(null);
            connector.setPort(0 < r.getPort() ? r.getPort() : defaultPort);
          } else {
              URI r = listenUri.parseServerAuthority();
            connector.setHost(r.getHost());
            connector.setPort(0 < r.getPort() ? r.getPort() : defaultPort);
          }
        } catch (URISyntaxException e) {
          // Closes the connector built above before failing, so it is not left open.
          connector.close();
          String msg = String.format("Invalid teamforge.syncListenUrl %s", listenUri);
          throw new IllegalArgumentException(msg, e);
        }
        // Allows a restart to bind the port while old connections are still in TIME_WAIT.
        connector.setReuseAddress(true);
        return new Connector[]{connector};
      }

      /**
       * Builds an HTTP or HTTPS connector from the URI scheme; any other scheme, including none,
       * is rejected. For https, the keystore path comes from httpd.sslkeystore and falls back to
       * etc/keystore under the site. The same file and password serve as both keystore and
       * truststore.
       */
      private ServerConnector getConnector(URI listenUri, Server server, Config cfg) {
          HttpConfiguration config = defaultConfig();
          if ("http".equals(listenUri.getScheme())) {
              return newServerConnector(server, 1, config);
          } else if ("https".equals(listenUri.getScheme())) {
              SslContextFactory ssl = new SslContextFactory();
              File keystore =
                  getFile(cfg, "sslkeystore", "etc/keystore");
              String password = cfg.getString("teamforge", null, "sslkeypassword");
              if(password == null) {
                  password = "teamforge";
              }
              ssl.setKeyStorePath(keystore.getAbsolutePath());
              ssl.setTrustStorePath(keystore.getAbsolutePath());
              ssl.setKeyStorePassword(password);
              ssl.setTrustStorePassword(password);

              // The TLS layer passes decrypted traffic to an HTTP connection factory that uses the
              // same settings as plain http.
              return new ServerConnector(server, null, null, null, 0, 1,
                  new SslConnectionFactory(ssl, "http/1.1"),
                  new HttpConnectionFactory(config));
          } else {
            String msg = String.format("Unsupported protocol in teamforge.syncListenUrl: %s", listenUri.getScheme());

            throw new IllegalArgumentException(msg);
          }
        }

      private static ServerConnector newServerConnector(
                  Server server, int acceptors, HttpConfiguration config) {
              return new ServerConnector(
                  server,
                  null,
                  null,
                  null,
                  0,
                  acceptors,
                  new HttpConnectionFactory(config));
          }

      /**
       * Caps request header size at 16386 bytes, hides Jetty's version in responses and keeps the
       * Date header.
       */
      private HttpConfiguration defaultConfig() {
          HttpConfiguration config = new HttpConfiguration();
          config.setRequestHeaderSize(16386);

          config.setSendServerVersion(false);
          config.setSendDateHeader(true);

          return config;
      }

    /**
     * Every path under /api passes through the GuiceFilter from the web injector, so servlets
     * bound in Guice servlet modules handle the requests. The listener hands the same injector to
     * the servlet context.
     */
    private Handler makeContext(WebEnv env) {
        final ServletContextHandler app = new ServletContextHandler();
        app.setContextPath("/api");

        final GuiceFilter filter = env.webInjector.getInstance(GuiceFilter.class);
        app.addFilter(new FilterHolder(filter),
            "/*",
            EnumSet.of(DispatcherType.REQUEST, DispatcherType.ASYNC));

        app.addEventListener(new GuiceServletContextListener() {
            @Override
            protected Injector getInjector() {
                return env.webInjector;
            }
        });

        // DefaultServlet catches whatever the filter passes on. Directory listings, welcome
        // redirects and welcome files are all disabled, so it never serves an index.
        final ServletHolder ds = app.addServlet(DefaultServlet.class, "/");
        ds.setInitParameter("dirAllowed", "false");
        ds.setInitParameter("redirectWelcome", "false");
        ds.setInitParameter("useFileMappedBuffer", "false");
        ds.setInitParameter("gzip", "true");
        app.setWelcomeFiles(new String[0]);

        return app;
    }

    /**
     * Reads the path from the httpd section, not teamforge, and resolves it against the site
     * directory; an empty value counts as unset.
     */
    private File getFile(Config cfg, String name, String def) {
        String path = cfg.getString("httpd", null, name);
        if (path == null || path.length() == 0) {
            path = def;
        }
        return site.resolve(path).toFile();
    }
}
