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
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CredentialsCache {

  public static final String KEY_CACHE_NAME = "public_key";
  private static final String PASSWORD_CACHE_NAME = "password";

  private static final Logger LOG = LoggerFactory.getLogger(CredentialsCache.class);

  /**
   * With these values a stored entry is a 16-byte salt and a 160-bit (20-byte) digest, written as
   * 32 hex digits, ':', 40 hex digits, 73 characters in all.
   */
  private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA1";
  private static final int HASH_ITERATIONS = 10000;
  private static final int HASH_LENGTH = 160;
  private static final int SALT_LENGTH = 16;
  private static final char SALT_SEPARATOR = ':';

  private final SecretKeyFactory keyFactory;
  private final SecureRandom random = new SecureRandom();
  private final UserSshKeyCache pubKeyCache;
  private final Cache<String, String> passwordCache;
  /**
   * When false every method does nothing and both verify methods return false.
   */
  private final boolean isEnabled;

  public static CacheModule module(final long credentialsCacheTimeout) {
    return new CacheModule() {
      @Override
      protected void configure() {
        install(GerritVisibleLoadingCacheHelper.module(KEY_CACHE_NAME, String.class, new TypeLiteral<Set<PublicKey>>() {}, SshKeyLoader.class, credentialsCacheTimeout));
        install(GerritVisibleLoadingCacheHelper.module(PASSWORD_CACHE_NAME, String.class, String.class, credentialsCacheTimeout));
      }
    };
  }

  @Inject
  public CredentialsCache(UserSshKeyCache pubKeyCache, @Named(PASSWORD_CACHE_NAME) Cache<String, String> passwordCache, @CredentialCache boolean isEnabled) {
    this.pubKeyCache = pubKeyCache;
    this.passwordCache = passwordCache;
    this.isEnabled = isEnabled;

    try {
      keyFactory = SecretKeyFactory.getInstance(HASH_ALGORITHM);
    } catch (NoSuchAlgorithmException e) {
      // A missing PBKDF2 provider fails construction rather than later hashing.
      throw new RuntimeException("Cannot find algorithm provider for " + HASH_ALGORITHM, e);
    }
  }

  /**
   * Puts password, which is stored hashed together with login name in the cache.
   * 
   * @param username
   * @param password
   */
  public void put(String username, String password) {
    if (! isEnabled) {
      return;
    }
    
    // Each put draws a fresh salt, so one password gives different stored strings. If hashing
    // fails nothing is stored and any earlier entry stays.
    String encrupted = encrypt(password);
    if (!Strings.isNullOrEmpty(encrupted)) {
      passwordCache.put(username, encrupted);
    }
  }

  /**
   * Adds the public key to the username's key list, creating the entry in the
   * cache if necessary.
   */
  public void addKey(String username, PublicKey pubPubKey) {
    if (!isEnabled) {
      return;
    }

    // The key is added to the cached set in place.
    pubKeyCache.get(username).add(pubPubKey);
  }

  /**
   * Loads all public key for the user from the given loader if there was
   * no value present in the cache. Otherwise nothing is done.
   * This is in order to load public key only if there is no key for this user.
   * That would protect against inserting duplications.
   */
  public void addAllKeysIfNoneIsPresent(String username, Loader keyLoader) {
    if (!isEnabled) {
      return;
    }

    // getIfPresent avoids triggering a load; an entry holding an empty set still counts as present
    // and blocks loading.
    Set<PublicKey> cachedKeys = pubKeyCache.getIfPresent(username);
    // if there is no java object in the cache - get keys from the server
    if (cachedKeys != null) {
      return;
    }
    // keyLoader must be non-null; duplicate keys from it collapse in the set.
    Iterable<PublicKey> allKeys = Preconditions.checkNotNull(keyLoader).load(username);
    pubKeyCache.get(username).addAll(Sets.newHashSet(allKeys));
  }

  public boolean verify(String username, String password) {
    if (! isEnabled) {
      return false;
    }

    String cachedPassword = passwordCache.getIfPresent(username);

    // returns true if and only if password exists and equals encrypted password
    return ( ! Strings.isNullOrEmpty(cachedPassword) ) && matches(cachedPassword, password);
    
  }

  public boolean verify(String username, PublicKey pubPubKey) {
    if (!isEnabled) {
      return false;
    }

    Set<PublicKey> cachedPubKey = pubKeyCache.get(username);
    return cachedPubKey != null && cachedPubKey.contains(pubPubKey);
  }

  /**
   * Removes all cached keys and the cached password for the specified user.
   * 
   * @param username
   */
  public void invalidate(String username) {
    if (!isEnabled) {
      return;
    }

    pubKeyCache.invalidate(username);
    passwordCache.invalidate(username);
  }

  private String encrypt(String password) {
    byte[] salt = new byte[SALT_LENGTH];
    random.nextBytes(salt);
    return encrypt(password, salt);
  }

  private String encrypt(String password, byte[] salt) {
    byte[] digest = digest(password, salt);
    if (digest == null) {
        return null;
    }

    BaseEncoding hex = BaseEncoding.base16().lowerCase();
    return hex.encode(salt) + SALT_SEPARATOR + hex.encode(digest);
  }

  private boolean matches(String cachedPassword, String password) {
    int separator = cachedPassword.indexOf(SALT_SEPARATOR);
    // -1 means no separator and 0 an empty salt; both are rejected without hashing.
    if (separator <= 0) {
      return false;
    }
    byte[] salt;
    try {
      salt = BaseEncoding.base16().lowerCase().decode(cachedPassword.substring(0, separator));
    } catch (IllegalArgumentException e) {
      // Non-hex or odd-length salt text makes the match fail instead of throwing.
      return false;
    }
    String expected = encrypt(password, salt);
    // The whole salt:digest string is rebuilt with the stored salt and compared with
    // MessageDigest.isEqual, whose time does not depend on where the strings first differ.
    return expected != null && MessageDigest.isEqual(
        cachedPassword.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Synchronized so the one shared keyFactory is used by a single thread at a time.
   */
  private synchronized byte[] digest(String password, byte[] salt) {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, HASH_ITERATIONS, HASH_LENGTH);
    try {
      return keyFactory.generateSecret(spec).getEncoded();
    } catch (InvalidKeySpecException e) {
      LOG.error("Cannot hash password", e);
      return null;
    } finally {
      // The spec's copy of the password characters is wiped even when hashing fails.
      spec.clearPassword();
    }
  }

  /**
   * An interface used within a synchronizer cache which loads all public key
   * for the user in case the cache is empty for the specified user.
   */
  public interface Loader {
    /**
     * Loads all ssh keys for the user from the specified source.
     * 
     * @param username
     *          the user name
     * @return Public SSH keys from the source.
     */
    Iterable<PublicKey> load(String username);
  }
}
