/*
 * Triggers a refresh of the projects on all slaves by reusing AbstractSyncForcer. It passes that
 * class the injected HttpClient, the request from SlaveProjectsRefreshHttpGetProvider, a
 * description string and this class's logger. The nested Module supplies the singleton HttpClient
 * those requests use.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.AbstractSyncForcer;
import com.galroto.gerrit.replication.slave.httpd.SlaveProjectsRefreshHttpGetProvider;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlaveProjectsRefreshForcer extends AbstractSyncForcer {
    private static final Logger LOG = LoggerFactory
            .getLogger(SlaveProjectsRefreshForcer.class);

    static class Module extends AbstractModule {
        @Override
        protected void configure() {
        }

        @Provides
        @Singleton
        HttpClient getHttpClient() {
            // The pool allows one connection in total and one per route, so concurrent requests
            // through this client wait for that single connection.
            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
            cm.setMaxTotal(1);
            cm.setDefaultMaxPerRoute(1);
            final CloseableHttpClient httpClient = HttpClients.custom()
                    .setConnectionManager(cm).build();
            return httpClient;
        }
    }

    @Inject
    protected SlaveProjectsRefreshForcer(
            final HttpClient httpClient,
            final SlaveProjectsRefreshHttpGetProvider requestProvider) {
        super(httpClient, requestProvider, "refresh all slaves projects", LOG);
    }
}
