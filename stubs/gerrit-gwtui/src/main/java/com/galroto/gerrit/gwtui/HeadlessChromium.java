// Test driver for the GWT screens (not a stand-in): Debian's chromium, headless, driven through Debian's
// chromedriver over the W3C WebDriver protocol (plain HTTP and JSON on 127.0.0.1). The browser is started with
// the flags this machine needs (no sandbox as root, no background networking) and a new empty profile; a
// signed-in person is played by an HTTP basic Authorization header on every request of the page (DevTools
// Network.setExtraHTTPHeaders), as a browser sends it after its sign-in prompt.
package com.galroto.gerrit.gwtui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public final class HeadlessChromium implements AutoCloseable {
  public static final String CHROMIUM = System.getProperty("chromium.binary", "/usr/bin/chromium");
  public static final String CHROMEDRIVER =
      System.getProperty("chromedriver.binary", "/usr/bin/chromedriver");
  private static final String ELEMENT = "element-6066-11e4-a52e-4f735466cecf";
  private static final Gson GSON = new Gson();

  private final Process driver;
  private final String base;
  private final Path profile;
  private String session;

  /** Starts chromedriver and a headless chromium session. */
  public static HeadlessChromium start() throws IOException, InterruptedException {
    return new HeadlessChromium();
  }

  /** Whether this machine has the browser and its driver (Debian's chromium and chromium-driver). */
  public static boolean available() {
    return new File(CHROMIUM).canExecute() && new File(CHROMEDRIVER).canExecute();
  }

  private HeadlessChromium() throws IOException, InterruptedException {
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    base = "http://127.0.0.1:" + port;
    profile = Files.createTempDirectory("chromium-profile");
    driver = new ProcessBuilder(CHROMEDRIVER, "--port=" + port, "--allowed-ips=127.0.0.1")
        .redirectErrorStream(true).redirectOutput(profile.resolve("chromedriver.log").toFile()).start();
    long end = System.currentTimeMillis() + 30000;
    while (true) {
      try {
        if (call("GET", "/status", null).getAsJsonObject().get("ready").getAsBoolean()) {
          break;
        }
      } catch (IOException e) {
        if (System.currentTimeMillis() > end || !driver.isAlive()) {
          throw e;
        }
      }
      Thread.sleep(200);
    }
    List<String> args = Arrays.asList("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
        "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
        "--disable-dev-shm-usage", "--window-size=1200,800", "--user-data-dir=" + profile.resolve("data"));
    JsonObject options = new JsonObject();
    options.addProperty("binary", CHROMIUM);
    options.add("args", GSON.toJsonTree(args));
    JsonObject match = new JsonObject();
    match.addProperty("browserName", "chrome");
    match.add("goog:chromeOptions", options);
    JsonObject caps = new JsonObject();
    caps.add("alwaysMatch", match);
    JsonObject body = new JsonObject();
    body.add("capabilities", caps);
    session = call("POST", "/session", body).getAsJsonObject().get("sessionId").getAsString();
  }

  /** Every later request of the page carries the HTTP basic credentials of {@code user}. */
  public void signIn(String user, String password) throws IOException {
    cdp("Network.enable", new JsonObject());
    JsonObject headers = new JsonObject();
    headers.addProperty("Authorization", "Basic " + Base64.getEncoder()
        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
    JsonObject params = new JsonObject();
    params.add("headers", headers);
    cdp("Network.setExtraHTTPHeaders", params);
  }

  public void open(String url) throws IOException {
    JsonObject body = new JsonObject();
    body.addProperty("url", url);
    session("POST", "/url", body);
  }

  /** Runs {@code script} (a function body; arguments in {@code arguments}) in the page and returns its value. */
  public JsonElement script(String script, Object... args) throws IOException {
    JsonObject body = new JsonObject();
    body.addProperty("script", script);
    body.add("args", GSON.toJsonTree(args));
    return session("POST", "/execute/sync", body);
  }

  /**
   * Waits until {@code condition} (a JavaScript expression) is true in the page; fails with the page's text
   * after {@code seconds}.
   */
  public void await(String condition, int seconds) throws IOException, InterruptedException {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (true) {
      JsonElement ok = script("return !!(" + condition + ");");
      if (ok.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("not seen in " + seconds + " s: " + condition + "\npage: "
            + script("return document.body.innerText;"));
      }
      Thread.sleep(200);
    }
  }

  /** The first element matching the CSS {@code selector}, as a WebDriver element id. */
  public String find(String selector) throws IOException {
    JsonObject body = new JsonObject();
    body.addProperty("using", "css selector");
    body.addProperty("value", selector);
    return session("POST", "/element", body).getAsJsonObject().get(ELEMENT).getAsString();
  }

  /** The element that {@code script} returns. */
  public String element(String script, Object... args) throws IOException {
    JsonElement element = script(script, args);
    if (!element.isJsonObject()) {
      throw new AssertionError("no element: " + script);
    }
    return element.getAsJsonObject().get(ELEMENT).getAsString();
  }

  /** Array of the texts of the elements matching {@code selector}. */
  public JsonArray texts(String selector) throws IOException {
    return script("return Array.prototype.map.call(document.querySelectorAll(arguments[0]),"
        + " function(e) { return e.innerText; });", selector).getAsJsonArray();
  }

  public void click(String element) throws IOException {
    session("POST", "/element/" + element + "/click", new JsonObject());
  }

  /** Types {@code text} into {@code element} as key strokes. */
  public void type(String element, String text) throws IOException {
    JsonObject body = new JsonObject();
    body.addProperty("text", text);
    session("POST", "/element/" + element + "/value", body);
  }

  public void screenshot(Path png) throws IOException {
    String data = session("GET", "/screenshot", null).getAsString();
    Files.createDirectories(png.toAbsolutePath().getParent());
    Files.write(png, Base64.getDecoder().decode(data));
  }

  @Override
  public void close() {
    try {
      if (session != null) {
        call("DELETE", "/session/" + session, null);
      }
    } catch (IOException e) {
      // the driver goes below anyway
    } finally {
      driver.destroy();
    }
  }

  private JsonElement cdp(String cmd, JsonObject params) throws IOException {
    JsonObject body = new JsonObject();
    body.addProperty("cmd", cmd);
    body.add("params", params);
    return session("POST", "/goog/cdp/execute", body);
  }

  private JsonElement session(String method, String path, JsonObject body) throws IOException {
    return call(method, "/session/" + session + path, body);
  }

  private JsonElement call(String method, String path, JsonObject body) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
    c.setRequestMethod(method);
    c.setConnectTimeout(5000);
    c.setReadTimeout(120000);
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream out = c.getOutputStream()) {
        out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = c.getResponseCode();
    String text;
    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      for (int n; in != null && (n = in.read(b)) > 0; ) {
        buf.write(b, 0, n);
      }
      text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
    JsonElement value = new JsonParser().parse(text).getAsJsonObject().get("value");
    if (status >= 400) {
      throw new IOException(method + " " + path + ": " + status + " " + value);
    }
    return value;
  }
}
