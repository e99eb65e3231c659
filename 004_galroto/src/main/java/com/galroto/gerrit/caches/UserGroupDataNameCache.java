/*
 * Caches the display name of a user group by group ID. The loader fetches the group through the
 * SOAP user service and gets its name from GroupReferenceDataProvider. A group the service does
 * not return becomes absent. Absent results stay cached like names until invalidate or
 * invalidateAll clears them.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapDO;
import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UserGroupDataNameCache {

  private static final Logger LOG =
      LoggerFactory.getLogger(UserGroupDataNameCache.class);

  private static final String CACHE_NAME = "user_group_data_name";

  static final CacheModule MODULE =
      GerritVisibleLoadingCacheHelper
          .module(
              CACHE_NAME,
              String.class,
              new TypeLiteral<Optional<String>>() {},
              UserGroupDataNameCacheLoader.class);

  private LoadingCache<String, Optional<String>> cache;

  @Inject
  UserGroupDataNameCache(@Named(CACHE_NAME) LoadingCache<String, Optional<String>> cache) {
    this.cache = cache;
  }

  public Optional<String> get(String groupId) {
    // Guava caches reject null keys, so a null ID gets a placeholder name instead of reaching the
    // cache. An empty string still goes to the loader.
    if (groupId == null) {
      LOG.error(
          "Got null groupId parameter, "
              + "therefore returning '<null groupId>' as user group name");
      return Optional.of("<null groupId>");
    }
    // Any exception thrown by the loader comes out wrapped in an unchecked exception.
    return cache.getUnchecked(groupId);
  }

  public void invalidate(String groupId) {
    cache.invalidate(groupId);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  static class UserGroupDataNameCacheLoader extends CacheLoader<String, Optional<String>> {
    private final UserSoap userSoap;
    private final GroupReferenceDataProvider referenceDataProvider;

    @Inject
    UserGroupDataNameCacheLoader(
        UserSoap userSoap, GroupReferenceDataProvider referenceDataProvider) {
      this.userSoap = userSoap;
      this.referenceDataProvider = referenceDataProvider;
    }

    @Override
    public Optional<String> load(String key) throws Exception {
      Response<UserGroupSoapDO> response = userSoap.getUserGroupData(key);
      if (response.payload().isPresent()) {
        // A present payload always yields a present name, because Optional.of rejects a null name
        // from the provider by throwing.
        String name = referenceDataProvider.getName(response.payload().get());
        return Optional.of(name);
      }
      return Optional.absent();
    }
  }
}
