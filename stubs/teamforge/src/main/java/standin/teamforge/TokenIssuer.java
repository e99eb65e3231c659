/*
 * TeamForge stand-in (stubs/teamforge): the OAuth token issuer. POST /sf/auth/token takes the
 * password grant (client_id, username, password, scope) and answers a JWT signed with RS256
 * (nimbus-jose-jwt) whose issuer is urn:ctf:iss:tf-idp, whose audience is the service of each
 * "urn:ctf:services:<service>" scope asked for, and whose "amr" says a password was checked;
 * GET /sf/auth/token/keyset answers the public JWK set. The signing key is made at start.
 */
package standin.teamforge;

import com.google.gson.JsonObject;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class TokenIssuer implements HttpHandler {
  static final String TOKEN_PATH = "/sf/auth/token";
  static final String KEYSET_PATH = "/sf/auth/token/keyset";
  static final String ISSUER = "urn:ctf:iss:tf-idp";
  static final String SERVICE_SCOPE_PREFIX = "urn:ctf:services:";

  private final StandIn standIn;
  private final RSAKey key;

  TokenIssuer(StandIn standIn) {
    this.standIn = standIn;
    try {
      key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString())
          .keyUse(KeyUse.SIGNATURE).algorithm(JWSAlgorithm.RS256).generate();
    } catch (JOSEException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.equals(KEYSET_PATH) && "GET".equals(exchange.getRequestMethod())) {
      StandIn.send(exchange, 200, "application/jwk-set+json; charset=utf-8",
          new JWKSet(key.toPublicJWK()).toString());
    } else if (path.equals(TOKEN_PATH) && "POST".equals(exchange.getRequestMethod())) {
      token(exchange, StandIn.form(exchange));
    } else {
      StandIn.send(exchange, 404, "text/plain", "Not found");
    }
  }

  private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
    if (!"password".equals(form.get("grant_type"))) {
      error(exchange, "unsupported_grant_type");
      return;
    }
    if (form.get("client_id") == null || form.get("client_id").isEmpty()) {
      error(exchange, "invalid_client");
      return;
    }
    String username = form.get("username");
    State state = standIn.state();
    int lifetime;
    synchronized (state) {
      State.User user = username == null ? null : state.user(username);
      if (user == null || user.password == null || !user.password.equals(form.get("password"))
          || !"Active".equals(user.status)) {
        error(exchange, "invalid_grant");
        return;
      }
      lifetime = state.tokenLifetimeSeconds;
    }
    String scope = form.get("scope") == null ? "" : form.get("scope").trim();
    List<String> audience = new ArrayList<>();
    for (String s : scope.split("\\s+")) {
      if (s.startsWith(SERVICE_SCOPE_PREFIX) && s.length() > SERVICE_SCOPE_PREFIX.length()) {
        audience.add(s.substring(SERVICE_SCOPE_PREFIX.length()));
      }
    }
    if (audience.isEmpty()) {
      error(exchange, "invalid_scope");
      return;
    }
    long now = standIn.sessions().now();
    JWTClaimsSet claims = new JWTClaimsSet.Builder()
        .issuer(ISSUER)
        .subject(username)
        .audience(audience)
        .issueTime(new Date(now))
        .notBeforeTime(new Date(now))
        .expirationTime(new Date(now + lifetime * 1000L))
        .jwtID(UUID.randomUUID().toString())
        .claim("scope", scope)
        .claim("client_id", form.get("client_id"))
        .claim("amr", Collections.singletonList("pwd"))
        .build();
    SignedJWT jwt = new SignedJWT(
        new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
    try {
      jwt.sign(new RSASSASigner(key));
    } catch (JOSEException e) {
      throw new IOException(e);
    }
    JsonObject body = new JsonObject();
    body.addProperty("access_token", jwt.serialize());
    body.addProperty("token_type", "Bearer");
    body.addProperty("expires_in", lifetime);
    body.addProperty("scope", scope);
    StandIn.send(exchange, 200, "application/json; charset=utf-8", body.toString());
  }

  private static void error(HttpExchange exchange, String code) throws IOException {
    JsonObject body = new JsonObject();
    body.addProperty("error", code);
    StandIn.send(exchange, code.equals("invalid_client") ? 401 : 400,
        "application/json; charset=utf-8", body.toString());
  }
}
