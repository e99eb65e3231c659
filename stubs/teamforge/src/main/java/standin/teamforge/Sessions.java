/*
 * TeamForge stand-in (stubs/teamforge): SOAP sessions, web (SSO) sessions and one-time SSO login
 * tokens. A session lives while it is used: it expires sessionTimeoutSeconds after its last use.
 */
package standin.teamforge;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Sessions {
  private static final class Entry {
    final String username;
    long lastUsed;

    Entry(String username, long lastUsed) {
      this.username = username;
      this.lastUsed = lastUsed;
    }
  }

  private static final long LOGIN_TOKEN_LIFETIME_MS = 5 * 60 * 1000L;

  private final State state;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Entry> sessions = new LinkedHashMap<>();
  private final Map<String, Entry> loginTokens = new LinkedHashMap<>();

  public Sessions(State state) {
    this.state = state;
  }

  public long now() {
    return System.currentTimeMillis();
  }

  public synchronized String open(String username) {
    String id = randomKey();
    sessions.put(id, new Entry(username, now()));
    return id;
  }

  /** The user of a live session, which counts as a use; null for an unknown or expired one. */
  public synchronized String user(String sessionId) {
    if (sessionId == null) {
      return null;
    }
    Entry e = sessions.get(sessionId);
    if (e == null) {
      return null;
    }
    long now = now();
    if (now - e.lastUsed > state.sessionTimeoutSeconds * 1000L) {
      sessions.remove(sessionId);
      return null;
    }
    e.lastUsed = now;
    return e.username;
  }

  public synchronized void close(String sessionId) {
    sessions.remove(sessionId);
  }

  /** A one-time token for loginWithToken, as the SSO pages hand to a plug-in. */
  public synchronized String newLoginToken(String username) {
    String token = randomKey();
    loginTokens.put(token, new Entry(username, now()));
    return token;
  }

  /** Uses up the token; true when it was issued for this user and is still fresh. */
  public synchronized boolean useLoginToken(String username, String token) {
    long now = now();
    for (Iterator<Entry> it = loginTokens.values().iterator(); it.hasNext();) {
      if (now - it.next().lastUsed > LOGIN_TOKEN_LIFETIME_MS) {
        it.remove();
      }
    }
    Entry e = token == null ? null : loginTokens.remove(token);
    return e != null && e.username.equals(username);
  }

  public String randomKey() {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }
}
