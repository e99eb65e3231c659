package com.galroto.gerrit.caches;

import com.galroto.gerrit.AccountGroupUtil;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * This class provides access capabilities to the project role cache, specifically as it relates to
 * tasks specific to the handling of ProjectAdmins.
 */
@Singleton
public class AccountGroupToProjectAdminCache {

  private final LoadingCache<AccountGroup.UUID, Set<AccountGroup.UUID>> cache;

  @Inject
  AccountGroupToProjectAdminCache(Loader loader) {
    // No expiry or size bound: entries stay until invalidate or invalidateAll.
    cache = CacheBuilder.newBuilder().build(loader);
  }

  /**
   * Returns the Gerrit UUIDs for projects for which the group is project-admin.
   *
   * @param key AccountGroup.UUID to look up
   * @return the set of AccountGroup.UUIDs for which the given group is a project-admin. The set is
   * empty if this group isn't a project-admin.
   */
  public Set<AccountGroup.UUID> get(AccountGroup.UUID key) {
    return cache.getUnchecked(key);
  }

  void invalidate(String projectId, String roleId) {
    // The key is rebuilt with newUUID, so it must equal the UUID that get was called with for this
    // project and role.
    cache.invalidate(AccountGroupUtil.newUUID(projectId, roleId));
  }

  void invalidateAll() {
    cache.invalidateAll();
  }

  static class Loader extends CacheLoader<AccountGroup.UUID, Set<AccountGroup.UUID>> {

    private final Provider<ProjectAdminRolesCache> projAdminRolesCacheProvider;

    @Inject
    Loader(Provider<ProjectAdminRolesCache> projAdminRolesCache) {
      // ProjectAdminRolesCache is fetched through the Provider only at load time;
      // CommonCacheModule installs its module only when hierarchy sync is enabled.
      this.projAdminRolesCacheProvider = projAdminRolesCache;
    }

    @Override
    public Set<AccountGroup.UUID> load(AccountGroup.UUID key) throws Exception {
      Optional<String> roleIdOpt = AccountGroupUtil.getProjectRoleId(key);
      if (roleIdOpt.isPresent()) {
        String roleId = roleIdOpt.get();
        Collection<String> projectIds = projAdminRolesCacheProvider.get().get(roleId);
        ImmutableSet.Builder<AccountGroup.UUID> builder = ImmutableSet.builder();
        for (String projectId : projectIds) {
          builder.add(AccountGroupUtil.newProjectAdminUUID(projectId));
        }
        return builder.build();
      }
      // A UUID without a project role ID maps to an empty set, and that result is cached like any
      // other.
      return Collections.emptySet();
    }
  }
}
