/*
 * Keeps, per role ID, the set of project IDs in which that role counts as a project admin role.
 * fill takes a project's role rows from RoleRowsCache and keeps the rows IsProjectAdminRole
 * accepts. It then adds the project to each kept role's set, and each set that really grows
 * invalidates the matching entry of AccountGroupToProjectAdminCache. The loading cache comes
 * through an optional setter, so invalidate and invalidateAll do nothing until it is set. Any
 * removal from this cache clears the whole account-group cache through the removal listener.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.predicates.IsProjectAdminRole;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.server.cache.CacheModule;
import com.google.gerrit.server.cache.CacheRemovalListener;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

@Singleton
public class ProjectAdminRolesCache {

  private static final String CACHE_NAME = "proj_admins";

  /**
   * Maps a role row to its ID and passes a null row through as null.
   */
  private static final Function<TeamForgeRoleData, String> ROLE_ROW_TO_ID =
      new Function<TeamForgeRoleData, String>() {
        @Override
        public String apply(TeamForgeRoleData input) {
          if (input == null) {
            return null;
          }
          return input.getId();
        }
      };

  static final CacheModule MODULE =
      GerritVisibleLoadingCacheHelper
          .module(
              CACHE_NAME,
              String.class,
              new TypeLiteral<Set<String>>() {},
              Loader.class,
              RemovalListener.class);

  private final RoleRowsCache roleRowsCache;
  private final IsProjectAdminRole isProjectAdminRole;
  private final AccountGroupToProjectAdminCache uuidsCache;
  private LoadingCache<String, Set<String>> cache;

  @Inject
  ProjectAdminRolesCache(
      RoleRowsCache roleRowsCache,
      IsProjectAdminRole isProjectAdminRole,
      AccountGroupToProjectAdminCache uuidsCache) {
    this.uuidsCache = uuidsCache;
    this.roleRowsCache = roleRowsCache;
    this.isProjectAdminRole = isProjectAdminRole;
  }

  @Inject(optional = true)
  public void setCache(@Named(CACHE_NAME) LoadingCache<String, Set<String>> cache) {
    this.cache = cache;
  }

  /**
   * The loader turns an unseen role into an empty set, so the result is empty rather than missing.
   * Copying gives the caller a fixed snapshot that later appends do not change.
   */
  public Collection<String> get(String roleId) {
    Iterable<String> value =
        MoreObjects.firstNonNull(cache.getUnchecked(roleId), Collections.<String>emptySet());
    return ImmutableSet.copyOf(value);
  }

  /**
   * Drops the role's set and the account-group entry for this project and role. Both calls are
   * skipped while no cache has been injected.
   */
  void invalidate(String projectId, String roleId) {
    if (cache == null) {
      return;
    }
    cache.invalidate(roleId);
    uuidsCache.invalidate(projectId, roleId);
  }

  void invalidateAll() {
    if (cache == null) {
      return;
    }
    cache.invalidateAll();
    uuidsCache.invalidateAll();
  }

  void fill(String projectId) {
    Response<Iterable<TeamForgeRoleData>> resp = roleRowsCache.get(projectId);
    if (resp.payload().isPresent()) {
      // transform and filter are lazy, so rows are tested and mapped only as the loop below walks
      // them.
      Iterable<String> projAdmins =
          Iterables.transform(
              Iterables.filter(resp.payload().get(), isProjectAdminRole),
              ROLE_ROW_TO_ID);

      for (String projAdmin : projAdmins) {
        append(projAdmin, projectId);
      }
    }
  }

  void append(TeamForgeRoleData role, String tfProjectId) {
    append(role.getId(), tfProjectId);
  }

  private void append(String roleId, String tfProjectId) {
    // getUnchecked creates an empty set for a new role, and add returns false for a project
    // already listed. So the account-group entry is invalidated only when the set changes:
    // appending P1 to a role that already holds P1 does nothing.
    if (cache != null && cache.getUnchecked(roleId).add(tfProjectId)) {
      uuidsCache.invalidate(tfProjectId, roleId);
    }
  }

  static class Loader extends CacheLoader<String, Set<String>> {
    @Override
    public Set<String> load(String key) throws Exception {
      // The set is synchronized because the same instance stays in the cache and append adds to it
      // in place.
      return Collections.synchronizedSet(Sets.<String>newHashSet());
    }
  }

  static class RemovalListener implements CacheRemovalListener<String, Set<String>> {
    private final String pluginName;
    private final AccountGroupToProjectAdminCache accountGroupToProjectAdminCache;

    @Inject
    RemovalListener(
        @PluginName String pluginName,
        AccountGroupToProjectAdminCache accountGroupToProjectAdminCache) {
      this.pluginName = pluginName;
      this.accountGroupToProjectAdminCache = accountGroupToProjectAdminCache;
    }

    @Override
    public void onRemoval(
        String pluginName, String cacheName, RemovalNotification<String, Set<String>> notification) {
      // The listener receives a plugin name and a cache name, and only removals from this plugin's
      // proj_admins cache clear the account-group cache.
      if (this.pluginName.equals(pluginName) && CACHE_NAME.equals(cacheName)) {
        accountGroupToProjectAdminCache.invalidateAll();
      }
    }
  }
}
