package com.galroto.gerrit.replication.slave.httpd;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

/**
 * The periodic projects refresh calls the sync daemon on this machine, with the scheme and port
 * the daemon listens on.
 */
public class SlaveProjectsRefreshHttpGetProviderTest {

    private static String target(String listenUrl) {
        return new SlaveProjectsRefreshHttpGetProvider(URI.create(listenUrl)).get().getURI().toString();
    }

    @Test
    public void callsTheDaemonWithItsSchemeAndPort() {
        assertEquals("http://localhost:9082/api/refresh/projects", target("http://127.0.0.1:9082/"));
        assertEquals("https://localhost:9443/api/refresh/projects", target("https://*:9443/"));
    }

    @Test
    public void listenUrlWithoutPortMeansTheDefaultPort() {
        assertEquals("http://localhost:9081/api/refresh/projects", target("http://127.0.0.1/"));
    }
}
