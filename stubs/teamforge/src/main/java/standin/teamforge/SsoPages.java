/*
 * TeamForge stand-in (stubs/teamforge): the web pages of the stand-in that the plug-ins send a
 * browser to. Sign-in (/sf/sfmain/do/login, logout) keeps a web session in a cookie. The SCM
 * error page (/sf/scm/do/viewRepositoryError?code=PermDenied&url=<Gerrit>sso/?...) sends a signed-in
 * user back to the Gerrit SSO URL with sfUsername, a one-time sfLoginToken and the web session as
 * "us", once; asked again for the same session, or without the js/us parameters Gerrit adds on a
 * failed sign-in, it shows that permission is denied. User and group pages
 * (/sf/global/do/viewUser/<name>, /sf/global/do/viewGroup/<id>) show the state.
 */
package standin.teamforge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;

class SsoPages implements HttpHandler {
  static final String LOGIN = "/sf/sfmain/do/login";
  static final String LOGOUT = "/sf/sfmain/do/logout";
  static final String REPOSITORY_ERROR = "/sf/scm/do/viewRepositoryError";
  static final String VIEW_USER = "/sf/global/do/viewUser/";
  static final String VIEW_GROUP = "/sf/global/do/viewGroup/";
  static final String COOKIE = "JSESSIONID";

  private final StandIn standIn;

  SsoPages(StandIn standIn) {
    this.standIn = standIn;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    synchronized (standIn.state()) {
      if (path.equals(LOGIN)) {
        login(exchange);
      } else if (path.equals(LOGOUT)) {
        String session = webSession(exchange);
        if (session != null) {
          standIn.sessions().close(session);
        }
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
        page(exchange, 200, "Signed out", "<p>You are signed out.</p>");
      } else if (path.equals(REPOSITORY_ERROR)) {
        repositoryError(exchange);
      } else if (path.startsWith(VIEW_USER)) {
        State.User u = standIn.state().user(path.substring(VIEW_USER.length()));
        if (u == null) {
          page(exchange, 404, "No such user", "");
        } else {
          page(exchange, 200, "User " + u.username, "<p>" + html(u.fullName) + "</p><p>"
              + html(u.email) + "</p><p>Status: " + html(u.status) + "</p>");
        }
      } else if (path.startsWith(VIEW_GROUP)) {
        State.Group g = standIn.state().group(path.substring(VIEW_GROUP.length()));
        if (g == null) {
          page(exchange, 404, "No such group", "");
        } else {
          StringBuilder members = new StringBuilder("<ul>");
          for (String m : g.members) {
            members.append("<li>").append(html(m)).append("</li>");
          }
          page(exchange, 200, "Group " + g.fullName, members.append("</ul>").toString());
        }
      } else {
        page(exchange, 404, "Not found", "");
      }
    }
  }

  private void login(HttpExchange exchange) throws IOException {
    Map<String, String> query = StandIn.query(exchange);
    if (!"POST".equals(exchange.getRequestMethod())) {
      loginForm(exchange, 200, query.get("returnTo"), "");
      return;
    }
    Map<String, String> form = StandIn.form(exchange);
    String returnTo = form.get("returnTo");
    State.User user = standIn.state().user(String.valueOf(form.get("username")));
    if (user == null || user.password == null || !user.password.equals(form.get("password"))
        || !"Active".equals(user.status)) {
      loginForm(exchange, 401, returnTo, "<p>Error logging in. Please verify the username and"
          + " password.</p>");
      return;
    }
    String session = standIn.sessions().open(user.username);
    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session
        + "; Path=/; HttpOnly");
    redirect(exchange, returnTo != null && returnTo.startsWith("/sf/") ? returnTo : VIEW_USER
        + user.username);
  }

  private void repositoryError(HttpExchange exchange) throws IOException {
    Map<String, String> query = StandIn.query(exchange);
    String session = webSession(exchange);
    String username = session == null ? null : standIn.sessions().user(session);
    if (username == null) {
      redirect(exchange, LOGIN + "?returnTo=" + URLEncoder.encode(
          exchange.getRequestURI().toString(), "UTF-8"));
      return;
    }
    String url = query.get("url");
    boolean signInFailed = query.containsKey("js") || query.containsKey("us");
    if (signInFailed && !session.equals(query.get("us")) && isLoopback(url)) {
      String token = standIn.sessions().newLoginToken(username);
      redirect(exchange, url + (url.contains("?") ? "&" : "?") + "sfUsername="
          + URLEncoder.encode(username, "UTF-8") + "&sfLoginToken=" + token + "&us=" + session);
      return;
    }
    page(exchange, 403, "Permission denied", "<p>" + html(username)
        + " may not access this repository.</p><p><a href='" + LOGOUT + "'>Sign out</a></p>");
  }

  private static boolean isLoopback(String url) {
    try {
      URI uri = new URI(url);
      String host = uri.getHost();
      return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
          && ("127.0.0.1".equals(host) || "localhost".equals(host) || "[::1]".equals(host));
    } catch (Exception e) {
      return false;
    }
  }

  private static String webSession(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    if (header == null) {
      return null;
    }
    for (String part : header.split(";")) {
      String p = part.trim();
      if (p.startsWith(COOKIE + "=")) {
        return p.substring(COOKIE.length() + 1);
      }
    }
    return null;
  }

  private static void loginForm(HttpExchange exchange, int status, String returnTo,
      String message) throws IOException {
    page(exchange, status, "Sign in", message + "<form method='post' action='" + LOGIN + "'>"
        + "<input type='hidden' name='returnTo' value='" + html(returnTo) + "'>"
        + "<p>Username <input name='username'></p>"
        + "<p>Password <input type='password' name='password'></p>"
        + "<p><input type='submit' value='Sign in'></p></form>");
  }

  private static void redirect(HttpExchange exchange, String location) throws IOException {
    exchange.getResponseHeaders().set("Location", location);
    exchange.getResponseHeaders().set("Cache-Control", "no-cache");
    exchange.sendResponseHeaders(302, -1);
    exchange.close();
  }

  private static void page(HttpExchange exchange, int status, String title, String body)
      throws IOException {
    StandIn.send(exchange, status, "text/html; charset=utf-8", "<html><head><title>"
        + html(title) + "</title></head><body><h1>" + html(title) + "</h1>" + body
        + "</body></html>");
  }

  static String html(String text) {
    if (text == null) {
      return "";
    }
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("'", "&#39;").replace("\"", "&quot;");
  }
}
