/*
 * TeamForge stand-in (stubs/teamforge): a plain stand-in for the TeamForge server the project
 * talks to, on 127.0.0.1. Its state comes from a JSON data file; everything it answers is computed
 * from that state, and calls that change it are kept (in memory) and read back.
 *
 *   java -cp ... standin.teamforge.StandIn <port> <data file>
 *
 * Paths: /ce-soap60/services/<Service> (the stand-in SDK client's calls), /ce-soap/services/
 * ScmListener (Axis SOAP, and ?wsdl), /sf/auth/token and /sf/auth/token/keyset (OAuth), /sf/...
 * (sign-in and SSO pages), /orc/ (Orchestrate REST, OrchestrateApi), /standin/state (GET: the
 * current state as JSON). More services hang off route().
 */
package standin.teamforge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandIn {
  private final State state;
  private final Sessions sessions;
  private final RequestKeys requestKeys = new RequestKeys();
  private HttpServer server;
  private ExecutorService executor;

  public StandIn(State state) {
    this.state = state;
    this.sessions = new Sessions(state);
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: StandIn <port> <data file>");
      System.exit(2);
    }
    StandIn standIn = new StandIn(State.load(Paths.get(args[1])));
    standIn.start(Integer.parseInt(args[0]));
    System.out.println("TeamForge stand-in listening on " + standIn.url());
  }

  /** Listens on 127.0.0.1 at the port (0: a free one). */
  public void start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port),
        0);
    route(SoapEndpoint.PREFIX, new SoapEndpoint(state, sessions));
    route(AxisEndpoint.PREFIX, new AxisEndpoint(this));
    route(TokenIssuer.TOKEN_PATH, new TokenIssuer(this));
    route("/sf/", new SsoPages(this));
    route(OrchestrateApi.PREFIX, new OrchestrateApi(this));
    route("/standin/state", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        String json;
        synchronized (state) {
          json = state.toJson();
        }
        send(exchange, 200, "application/json; charset=utf-8", json);
      }
    });
    executor = Executors.newFixedThreadPool(8);
    server.setExecutor(executor);
    server.start();
  }

  /** Serves every path under the prefix with the handler, in place of one routed there before. */
  public void route(String prefix, HttpHandler handler) {
    try {
      server.removeContext(prefix);
    } catch (IllegalArgumentException none) {
      // nothing was routed there
    }
    server.createContext(prefix, handler);
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String url() {
    return "http://127.0.0.1:" + port();
  }

  public State state() {
    return state;
  }

  public Sessions sessions() {
    return sessions;
  }

  RequestKeys requestKeys() {
    return requestKeys;
  }

  static void send(HttpExchange exchange, int status, String type, String body)
      throws IOException {
    send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange exchange, int status, String type, byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  static Map<String, String> query(HttpExchange exchange) {
    return decode(exchange.getRequestURI().getRawQuery());
  }

  /** The form fields of a url-encoded request body. */
  static Map<String, String> form(HttpExchange exchange) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = exchange.getRequestBody()) {
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0;) {
        body.write(buffer, 0, n);
      }
    }
    return decode(new String(body.toByteArray(), StandardCharsets.UTF_8));
  }

  private static Map<String, String> decode(String raw) {
    Map<String, String> result = new LinkedHashMap<>();
    if (raw == null || raw.isEmpty()) {
      return result;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      try {
        if (!result.containsKey(name)) {
          result.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
      } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        // a malformed pair is left out
      }
    }
    return result;
  }
}
