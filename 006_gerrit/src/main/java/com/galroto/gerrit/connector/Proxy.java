package com.galroto.gerrit.connector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * Proxy settings for the REST client, taken from the platform proxy of the TeamForge host.
 */
public class Proxy {

    private final String host;
    private final int port;
    private final boolean authRequired;
    private final String user;
    private final String password;

    public Proxy(String host, int port, boolean authRequired, String user, String password) {
        this.host = host;
        this.port = port;
        this.authRequired = authRequired;
        this.user = user;
        this.password = password;
    }

    /**
     * Sends the client's requests through this proxy, with its credentials when it needs them.
     */
    public void setProxy(HttpClient client) {
        client.getHostConfiguration().setProxy(host, port);
        if (authRequired) {
            client.getState().setProxyCredentials(new AuthScope(host, port),
                    new UsernamePasswordCredentials(user, password));
        }
    }
}
