/*
 * Caches TeamForge user data per username, loaded through UserSoap, with an entry timeout taken
 * from the credentials cache setting. When the credential cache flag is off, get invalidates
 * before reading, so each call reloads, and put stores nothing. renew forces a reload under a
 * per-username lock and restores the previous entry if the reload fails. The loader throws when no
 * payload arrives, so failed lookups are never stored.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.annotations.CredentialCache;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UserDataCache {
  private static final Logger LOG = LoggerFactory.getLogger(UserDataCache.class);

  private static final String CACHE_NAME = "user_data";

  private final LoadingCache<String, Optional<UserSoapDO>> cache;
  private final boolean isEnabled;
  private final SynchronizersFactory synchronizers;

  /**
   * credentialsCacheTimeout is passed to the helper as the entry timeout for this cache.
   */
  public static CacheModule module(final long credentialsCacheTimeout) {
    return GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class,
        new TypeLiteral<Optional<UserSoapDO>>() {}, UserDataCacheLoader.class, credentialsCacheTimeout);
  }

  @Inject
  public UserDataCache(@Named(CACHE_NAME) LoadingCache<String, Optional<UserSoapDO>> cache,
                       SynchronizersFactory synchronizers, @CredentialCache boolean isEnabled) {
    this.cache = cache;
    this.isEnabled = isEnabled;
    this.synchronizers = synchronizers;
  }

  /**
   * When disabled, the invalidate forces a fresh load on each call. Loader failures reach the
   * caller as unchecked exceptions from getUnchecked.
   */
  public Optional<UserSoapDO> get(String username) {
    if (!isEnabled) {
      invalidate(username);
    }
    return cache.getUnchecked(username);
  }

  public void put(String username, UserSoapDO userData) {
    if (isEnabled) {
      cache.put(username, Optional.of(userData));
    }
  }

  /**
   * The lock comes from SynchronizersFactory per username, so renewals for one user run one at a
   * time. get and put do not take this lock.
   */
  public Optional<UserSoapDO> renew(String username) {
    Object sync = synchronizers.get(username);
    synchronized (sync) {
      // Snapshot taken before invalidating so a failed reload can put it back. It is null when
      // nothing was cached.
      Optional<UserSoapDO> current = cache.getIfPresent(username);
      try {
        invalidate(username);
        return cache.getUnchecked(username);
      } catch (Exception e) {
        if (current != null) {
          LOG.error("Getting user data failed. Previous value will be restored.", e);
          // This restore writes even when the cache flag is off, unlike put.
          cache.put(username, current);
          return current;
        }
        LOG.error("Getting user data failed.", e);
      }
      // Reached only when the reload failed and there was no earlier value.
      return Optional.absent();
    }
  }

  public void invalidate(String username) {
    cache.invalidate(username);
  }

  public static class UserDataCacheLoader extends CacheLoader<String, Optional<UserSoapDO>> {
    private static final Logger LOG = LoggerFactory.getLogger(UserDataCacheLoader.class);
    private final UserSoap userSoap;

    @Inject
    public UserDataCacheLoader(UserSoap userSoap) {
      this.userSoap = userSoap;
    }

    @Override
    public Optional<UserSoapDO> load(String username) throws Exception {
      Response<UserSoapDO> soapUserData = userSoap.getUserData(username);
      // Throwing rather than returning absent keeps the failure out of the cache. The next lookup
      // retries, and renew catches the exception.
      if (!soapUserData.payload().isPresent()) {
        String msg = String.format("Cannot find data for user %s in TeamForge.", username);
        Response.logError(LOG, soapUserData, msg);
        throw new RuntimeException(msg);
      }
      return soapUserData.payload();
    }

  }

}
