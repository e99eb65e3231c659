/*
 * Runs Gerrit REST queries through a host that issues bearer tokens. getClient keeps one instance
 * per Gerrit server URL and user, and the constructor derives the auth and API URLs and builds a
 * pooled HTTP client with timeouts and an optional proxy. getChanges sends the query through get,
 * which attaches a token that getToken fetches once and keeps on the instance. On a first 401, get
 * clears that token and repeats the request once. The JSON response is read into Changes and each
 * entry is wrapped as a GerritChange.
 */
package com.galroto.gerrit.connector;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IProxy;
import com.galroto.gerrit.IGerritChange;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Client for connecting to the Gerrit Server and triggering REST calls.
 *
 */
public class GerritRestClient {

    private String user;

    private String password;

    private String authUrl;

    private String apiUrl;

    private String token;

    private int socketTimeout;

    private HttpClient client;

    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Shared cache keyed by gerritServerUrl + "." + user; clearClients empties it.
     */
    private static Map<String, GerritRestClient> clients = new HashMap<String, GerritRestClient>();

    private static final String PATH_AUTH = "sf/auth/token";
    private static final String PATH_API_ROOT = "git/api/2/";

    public static GerritRestClient getClient(Proxy proxy,
            String gerritServerUrl, String hostUrl, String user, String password,
            int timeout) {
        // A cached client whose password differs is dropped and rebuilt, which also discards its
        // cached token. A change in proxy, host URL or timeout alone reuses the old instance.
        GerritRestClient client = clients.get(gerritServerUrl + "." + user);
        if (client != null && !client.getPassword().equals(password)) {
            clients.remove(gerritServerUrl + "." + user);
            client = null;
        }

        if (client == null) {
            client = new GerritRestClient(proxy, gerritServerUrl, hostUrl,
                    user, password, timeout);
            clients.put(gerritServerUrl + "." + user, client);
        }

        return client;
    }

    public GerritRestClient(Proxy proxySettings, String gerritServerUrl, String hostUrl, String user,
            String password, int timeout) {
        this.user = user;
        this.password = password;
        // The timeout is given in seconds: 60 gives 60000 ms, and zero or a negative value falls
        // back to 30000 ms.
        this.socketTimeout = timeout > 0 ? timeout * 1000 : 30 * 1000;

        StringBuffer url = new StringBuffer(hostUrl);
        if (!hostUrl.endsWith("/"))
            url.append("/");
        authUrl = url.toString() + PATH_AUTH;

        int index = gerritServerUrl == null ? -1 : gerritServerUrl.lastIndexOf("/gerrit");
        apiUrl = index == -1 ? url.toString() + PATH_API_ROOT :
            gerritServerUrl.substring(0, index) + "/" + PATH_API_ROOT;

        MultiThreadedHttpConnectionManager httpConnectionManager = new MultiThreadedHttpConnectionManager();
        httpConnectionManager.getParams().setMaxTotalConnections(20);
        httpConnectionManager.getParams().setSoTimeout(this.socketTimeout);
        httpConnectionManager.getParams().setConnectionTimeout(this.socketTimeout);
        client = new HttpClient(httpConnectionManager);

        // The same socket and connection timeouts are set on the client's manager; get also sets
        // the socket timeout on each request.
        client.getHttpConnectionManager().getParams().setSoTimeout(this.socketTimeout);
        client.getHttpConnectionManager().getParams().setConnectionTimeout(this.socketTimeout);

        if (proxySettings != null)
            proxySettings.setProxy(client);
    }

    public String getPassword() {
        return password;
    }

    public IGerritChange[] getChanges(String query) throws Exception {
        // The query is appended unencoded, and get replaces only its spaces with %20.
        String response = get("changes", "query=" + query);
        Changes result = objectMapper.readValue(response, Changes.class);
        IGerritChange[] gerritChanges = new IGerritChange[result.getChanges().size()];
        for (int i = 0; i < gerritChanges.length; i++)
            gerritChanges[i] = new GerritChange(result.getChanges().get(i));

        return gerritChanges;
    }

    private String getToken() throws Exception {
        // The token is requested only when none is held; get sets it back to null after a 401.
        if (token == null) {
            String requestBody = "client_id=api-client&grant_type=password&scope=urn:ctf:services:gerrit&username="
                + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            PostMethod httpPost = new PostMethod(authUrl);
            httpPost.setRequestEntity(new StringRequestEntity(requestBody, "application/x-www-form-urlencoded; charset=UTF-8", "UTF-8"));
            httpPost.addRequestHeader("Accept", "application/gson");
            int response = client.executeMethod(httpPost);
            if (!successful(response)) {
                httpPost.releaseConnection();
                throw new Exception(
                    "sf/auth/token request failed with response " + response + ".");
            }

            String responseBody = httpPost.getResponseBodyAsString();
            // The token is found by text search in the body rather than by JSON parsing.
            int index = responseBody.indexOf("access_token");
            if (index != -1) {
                // Adding 15 skips access_token plus the three characters quote, colon and quote.
                // The value ends at its closing quote, so {"access_token":"abc","x":1} and
                // {"access_token":"abc"} both yield "abc".
                token = responseBody.substring(index + 15);
                index = token.indexOf("\"");
                token = token.substring(0, index);
            } else {
                throw new Exception(
                        "sf/auth/token request returned unexpected response body.");
            }
        }

        return token;
    }

    private String get(String apiName, String queryParams) throws Exception {
        return get(apiName, queryParams, true);
    }

    /**
     * The retry flag limits re-sending to one extra attempt after a 401.
     */
    private String get(String apiName, String queryParams, boolean retry)
            throws Exception {
        String response = null;
        StringBuffer url = new StringBuffer(apiUrl);
        url.append(apiName);
        if (queryParams != null)
            url.append("?").append(queryParams.replace(" ", "%20"));

        GetMethod httpGet = new GetMethod(url.toString());
        httpGet.getParams().setSoTimeout(this.socketTimeout);
        httpGet.addRequestHeader("Accept", "application/json, text/plain, */*");
        // getToken runs before the request is sent, so a failed token request throws before any
        // API call is made.
        httpGet.addRequestHeader("Authorization", "Bearer " + getToken());

        try {
            int responseCode = client.executeMethod(httpGet);
            response = httpGet.getResponseBodyAsString();
            // if this is the first time request failed due to token, retry
            if (responseCode == 401 && retry) {
                // Clearing the token makes the recursive call fetch a fresh one. That call passes
                // retry as false, so a second 401 falls through to the non-success check and
                // throws with the response body.
                token = null;
                return get(apiName, queryParams, false);
            }

            if (!successful(responseCode))
                throw new Exception(response);

        } catch (UnsupportedEncodingException e) {
            // This exception is reported through the desktop error handler, and null is returned
            // instead of a response body.
            Activator.handleError(e);
            return null;
        } finally {
            // The connection is released on every path, including the early return from the retry.
            httpGet.releaseConnection();
        }
        return response;
    }

    /**
     * Only codes 200 to 299 count as success.
     */
    private boolean successful(int responseCode) {
        if (responseCode >= 200 && responseCode <= 299)
            return true;

        return false;
    }

    public static void clearClients() {
        clients.clear();
    }

    /**
     * Returns null when the platform reports no proxy for the host, and the constructor then
     * leaves the client without a proxy.
     */
    public static Proxy getPlatformProxy(String hostUrl) {
        Proxy proxy = null;
        IProxy desktopProxy = Activator.getPlatformProxy(hostUrl);
        if (desktopProxy != null)
            proxy = new Proxy(desktopProxy.getHost(), desktopProxy.getPort(),
                desktopProxy.isAuthRequired(), desktopProxy.getUsername(),
                desktopProxy.getPassword());

        return proxy;
    }
}
