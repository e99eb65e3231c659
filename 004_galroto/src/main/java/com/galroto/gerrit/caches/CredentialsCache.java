/*
 * Keeps users' passwords and SSH public keys for a limited time so they can be checked again.
 * Passwords are not stored as given. put() salts each one and derives a PBKDF2 hash, and verify()
 * derives again with the stored salt and compares. Every public method does nothing, or returns
 * false, when the injected CredentialCache flag is off.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.annotations.CredentialCache;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.collect.Sets;
import com.google.common.io.BaseEncoding;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Formatter;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Caches credentials temporarily both for password- and public key-based authentication.
* Must be able to handle multiple keys per user.
*/
@Singleton
public class CredentialsCache {

	public static final String KEY_CACHE_NAME = "public_key";

	private static final Logger LOG =
			LoggerFactory.getLogger(CredentialsCache.class);

	private static final String PASSWORD_CACHE_NAME = "password";

	/**
	 * With these values a stored password reads as 32 hex digits of 16-byte salt, then ':', then
	 * 64 hex digits of the 256-bit derived key: 97 characters in all.
	 */
	private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int SALT_LENGTH = 16;
	private static final int ITERATIONS = 10000;
	private static final int KEY_LENGTH = 256;
	private static final char SALT_SEPARATOR = ':';
	private static final BaseEncoding HEX = BaseEncoding.base16().lowerCase();

	public static CacheModule module (
			final long credentialsCacheTimeout){

		return new CacheModule() {
			@Override
			protected void configure() {
				// Both caches share one timeout; only the public key cache is given a loader
				// class.
				install(
						GerritVisibleLoadingCacheHelper.module(
						KEY_CACHE_NAME,
						String.class,
						new TypeLiteral<Set<PublicKey>>(){},
						SshKeyLoader.class,
						credentialsCacheTimeout
						)
				);
				install(
						GerritVisibleLoadingCacheHelper.module(PASSWORD_CACHE_NAME, String.class,
								String.class, credentialsCacheTimeout)
				);
			}
		};
	}

	private final UserSshKeyCache pubKeyCache;
	private final Cache<String, String> passwordCache;
	private final SecretKeyFactory keyFactory;
	private final SecureRandom random = new SecureRandom();
	private final boolean isEnabled;

	@Inject
	public CredentialsCache(
			final UserSshKeyCache pubKeyCache,
			final @Named(PASSWORD_CACHE_NAME) Cache<String, String> passwordCache,
			final @CredentialCache boolean isEnabled
			) {

		this.pubKeyCache = pubKeyCache;
		this.passwordCache = passwordCache;
		this.isEnabled = isEnabled;
		try {
			// Resolving the algorithm here makes a missing provider fail construction rather than
			// the first put or verify.
			keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException("Cannot find algorithm provider for " + KEY_ALGORITHM, e);
		}
	}

	public void put(final String username, final String password) {
		if(isEnabled) {
			final byte[] salt = new byte[SALT_LENGTH];
			random.nextBytes(salt);
			final String encrupted = encrypt(password, salt);
			// A null result means derivation failed. Nothing is cached then, and any entry already
			// held for the user stays as it was.
			if(!Strings.isNullOrEmpty(encrupted)) {
				passwordCache.put(username, encrupted);
			}
		}
	}

	public void addKey(final String username, final PublicKey pubPubKey) {
		if(isEnabled) {
			pubKeyCache.get(username).add(pubPubKey);
		}
	}

	public void addAllKeysIfNoneIsPresent(
			final String username, final Loader keyLoader) {

		if(isEnabled) {
			// An existing set, even an empty one, counts as present, so the loader runs only when
			// nothing is cached for the user.
			final Set<PublicKey> cachedKeys = pubKeyCache.getIfPresent(username);
			if(cachedKeys != null) {
				return;
			}

			final Iterable<PublicKey> allKeys =
					Preconditions.checkNotNull(keyLoader).load(username);
			pubKeyCache.get(username).addAll(Sets.newHashSet(allKeys));
		}
	}

	public boolean verify (final String username, final String password) {
		if(isEnabled) {
			final String cachedPassword = passwordCache.getIfPresent(username);
			if(Strings.isNullOrEmpty(cachedPassword)) {
				return false;
			}
			final int separator = cachedPassword.indexOf(SALT_SEPARATOR);
			if(separator < 0) {
				return false;
			}
			final byte[] salt;
			try {
				// Only the hex text before the separator is the salt. Bad hex counts as a failed
				// check instead of an exception.
				salt = HEX.decode(cachedPassword.substring(0, separator));
			} catch (final IllegalArgumentException e) {
				return false;
			}
			final String encrypted = encrypt(password, salt);
			// encrypt() rebuilds the same salt:digest form, so the whole stored string can be
			// compared. MessageDigest.isEqual compares every byte wherever the first difference
			// lies.
			return encrypted != null && MessageDigest.isEqual(
					cachedPassword.getBytes(StandardCharsets.UTF_8),
					encrypted.getBytes(StandardCharsets.UTF_8));
		} else {
			return false;
		}
	}

	public boolean verify (final String username, final PublicKey pubPubKey) {
		if(isEnabled) {
			final Set<PublicKey> cachedPubKey = pubKeyCache.get(username);
			return cachedPubKey != null && cachedPubKey.contains(pubPubKey);
		} else {
			return false;
		}
	}

	public void invalidate(final String username) {
		if(isEnabled) {
			pubKeyCache.invalidate(username);
			passwordCache.invalidate(username);
		}
	}

	private String encrypt(final String password, final byte[] salt) {
		final byte[] digest = digest(password, salt);
		if(digest == null) {
			return null;
		}

		try (Formatter formatter = new Formatter()) {
			// Example: salt bytes 0x0a and 0xff give "0aff:", followed by two lowercase hex digits
			// per digest byte.
			formatter.format("%s%c", HEX.encode(salt), SALT_SEPARATOR);
			for (final byte b : digest) {
				formatter.format("%02x", b);
			}
			return formatter.toString();
		}
	}

	/**
	 * Synchronized because the one SecretKeyFactory is shared by all callers. The finally block
	 * wipes the password copy held in the spec even when derivation fails.
	 */
	private synchronized byte[] digest(final String password, final byte[] salt) {
		final PBEKeySpec spec =
				new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
		try {
			return keyFactory.generateSecret(spec).getEncoded();
		} catch (final InvalidKeySpecException e) {
			LOG.error("Cannot encode password", e);
			return null;
		} finally {
			spec.clearPassword();
		}
	}

	public interface Loader {
		Iterable<PublicKey> load(String username);
	}

}
