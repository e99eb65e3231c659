package com.galroto.gerrit.teamforge.listeners;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request keys for the ScmListener calls: "&lt;millis&gt;:&lt;nonce&gt;:&lt;Base64 HMAC-SHA256 of
 * "millis:nonce" under the shared secret&gt;", so the service can check that the caller holds the
 * shared secret and that the key is fresh and used once.
 */
public final class DecryptLicenseUtil {
	private static final String ALGORITHM = "HmacSHA256";
	private static final SecureRandom RANDOM = new SecureRandom();

	private DecryptLicenseUtil() {
	}

	public static String createScmRequestKey(final String sharedSecret) {
		final String payload = System.currentTimeMillis() + ":" + Long.toHexString(RANDOM.nextLong());
		try {
			final Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(sharedSecret.getBytes(StandardCharsets.UTF_8), ALGORITHM));
			return payload + ":" + Base64.getEncoder().encodeToString(
					mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
