/*
 * Maps a user group ID to a set of Gerrit account group UUIDs. The loader creates an empty
 * synchronized set on first access, and get returns that same cached set, so callers fill and read
 * it in place. A separate exception slot is set and read by callers and is not tied to the cache.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Collections;
import java.util.Set;

class UserGroupMappingCache {

  private static final String CACHE_NAME = "user_group_mapping";

  static final CacheModule MODULE =
      GerritVisibleLoadingCacheHelper.module(
          CACHE_NAME,
          String.class,
          new TypeLiteral<Set<AccountGroup.UUID>>() {},
          UserGroupMappingCacheLoader.class);

  private Optional<ExceptionWrapper> exception = Optional.absent();
  private final LoadingCache<String, Set<AccountGroup.UUID>> cache;

  @Inject
  UserGroupMappingCache(
      @Named(CACHE_NAME) LoadingCache<String, Set<AccountGroup.UUID>> cache) {
    this.cache = cache;
  }

  Set<AccountGroup.UUID> get(String userGroupId) {
    return cache.getUnchecked(userGroupId);
  }

  Optional<ExceptionWrapper> exception() {
    return exception;
  }

  public void setException(Optional<ExceptionWrapper> exception) {
    this.exception = exception;
  }

  static class UserGroupMappingCacheLoader extends CacheLoader<String, Set<AccountGroup.UUID>> {
    @Override
    public Set<AccountGroup.UUID> load(String key) throws Exception {
      // Synchronized because the live set is shared by every caller that asks for this group ID.
      return Collections.synchronizedSet(Sets.<AccountGroup.UUID>newHashSet());
    }
  }
}
