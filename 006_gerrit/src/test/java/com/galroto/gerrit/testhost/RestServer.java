package com.galroto.gerrit.testhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test double of the servers the 006 REST connector asks: the repository browser's /git/api/2/changes
 * (the changes given, for any query; 401 for the first requests if asked) and a TeamForge token endpoint
 * /sf/auth/token (the body given). It keeps what it was asked.
 */
public final class RestServer implements AutoCloseable {

    private final HttpServer server;

    private final List<String> queries = new CopyOnWriteArrayList<String>();

    private final List<String> authorizations = new CopyOnWriteArrayList<String>();

    private final List<String> tokenRequests = new CopyOnWriteArrayList<String>();

    private volatile String changes = "{\"changes\":[]}";

    private volatile String token = "{\"access_token\":\"t1\",\"token_type\":\"Bearer\"}";

    private volatile int unauthorized;

    public RestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/git/api/2/changes", exchange -> {
            authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            String query = exchange.getRequestURI().getRawQuery();
            queries.add(query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8));
            if (unauthorized > 0) {
                unauthorized--;
                answer(exchange, 401, "{\"error\":\"invalid_token\"}");
            } else {
                answer(exchange, 200, changes);
            }
        });
        server.createContext("/sf/auth/token", exchange -> {
            tokenRequests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, 200, token);
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setChanges(String json) {
        changes = json;
    }

    public void setToken(String json) {
        token = json;
    }

    /**
     * The next n change requests get 401.
     */
    public void setUnauthorized(int n) {
        unauthorized = n;
    }

    /**
     * The decoded query strings of the change requests.
     */
    public List<String> queries() {
        return queries;
    }

    public List<String> authorizations() {
        return authorizations;
    }

    public List<String> tokenRequests() {
        return tokenRequests;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
