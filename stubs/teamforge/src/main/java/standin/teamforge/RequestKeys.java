/*
 * TeamForge stand-in (stubs/teamforge): checks the request keys the ScmListener calls carry. A
 * key is "<millis>:<nonce>:<Base64 of HMAC-SHA256 over "<millis>:<nonce>" keyed with the shared
 * secret>", made afresh for each call from the shared secret both sides hold. A key is accepted
 * once, within ten minutes of its time.
 */
package standin.teamforge;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestKeys {
  static final long WINDOW_MS = 10 * 60 * 1000L;

  private final Map<String, Long> used = new LinkedHashMap<>();

  /** The signature part of a key for "<millis>:<nonce>". */
  public static String sign(String sharedSecret, String payload) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(sharedSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return Base64.getEncoder().encodeToString(
          mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** True when the key was made with the secret, is fresh and has not been used before. */
  public synchronized boolean accept(String sharedSecret, String key, long now) {
    for (Iterator<Long> it = used.values().iterator(); it.hasNext();) {
      if (now - it.next() > 2 * WINDOW_MS) {
        it.remove();
      }
    }
    if (sharedSecret == null || key == null) {
      return false;
    }
    int last = key.lastIndexOf(':');
    int first = key.indexOf(':');
    if (first <= 0 || last <= first) {
      return false;
    }
    String payload = key.substring(0, last);
    long time;
    try {
      time = Long.parseLong(key.substring(0, first));
    } catch (NumberFormatException e) {
      return false;
    }
    byte[] expected = sign(sharedSecret, payload).getBytes(StandardCharsets.UTF_8);
    byte[] given = key.substring(last + 1).getBytes(StandardCharsets.UTF_8);
    if (!MessageDigest.isEqual(expected, given) || Math.abs(now - time) > WINDOW_MS
        || used.containsKey(key)) {
      return false;
    }
    used.put(key, now);
    return true;
  }
}
