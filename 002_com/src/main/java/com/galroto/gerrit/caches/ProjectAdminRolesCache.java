/*
 * Keeps, for each role ID, the set of project IDs in which that role is a project admin role, in a
 * Gerrit-visible loading cache named "proj_admins". Sets start empty from Loader and grow through
 * append. fill does this per project: it takes the project's role rows from RoleRowsCache, keeps
 * those passing IsProjectAdminRole and appends each. When a set gains a project or is invalidated
 * here, the matching AccountGroupToProjectAdminCache entry is invalidated too. RemovalListener
 * clears that cache completely whenever a removal from this cache is reported.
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
  final static private String CACHE_NAME = "proj_admins";

  /**
   * Registers the loading cache together with its Loader and RemovalListener under CACHE_NAME.
   * setCache receives the same cache by that name.
   */
  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper
      .module(
        ProjectAdminRolesCache.CACHE_NAME,
        String.class,
        new TypeLiteral<Set<String>>() {
        },
        Loader.class,
        RemovalListener.class);

  /**
   * Maps a role row to its ID and passes a null row through as null.
   */
  private static final
  Function<TeamForgeRoleData, String> ROLE_ROW_TO_ID =
      new Function<TeamForgeRoleData, String>() {
        @Override
        public String apply(final TeamForgeRoleData input) {
          if (input == null) {
            return null;
          } else {
            return input.getId();
          }
        }
      };
  private final RoleRowsCache roleRowsCache;
  private final IsProjectAdminRole isProjectAdminRole;
  private final AccountGroupToProjectAdminCache uuidsCache;
  /**
   * Injected optionally, so it can stay null; invalidate, invalidateAll and append then do
   * nothing.
   */
  private LoadingCache<String, Set<String>> cache;


  @Inject
  ProjectAdminRolesCache(RoleRowsCache roleRowsCache,
      IsProjectAdminRole isProjectAdminRole,
      AccountGroupToProjectAdminCache uuidsCache) {
    this.uuidsCache = uuidsCache;
    this.roleRowsCache = roleRowsCache;
    this.isProjectAdminRole = isProjectAdminRole;
  }

  @Inject(optional = true)
  public void setCache(
      @Named(CACHE_NAME) LoadingCache<String, Set<String>> cache) {
    this.cache = cache;
  }

  /**
   * Get collection of projects for which given role is project admin role
   */
  public Collection<String> get(final String roleId) {
    // On a miss Loader supplies an empty set, so an unknown role yields an empty collection. The
    // copy is a snapshot that later appends do not change.
    final Iterable<String> value =
        MoreObjects.firstNonNull(cache.getUnchecked(roleId),
          Collections.<String>emptySet());
    return ImmutableSet.copyOf(value);
  }

  void invalidate(final String projectId, final String roleId) {
    if (cache == null) {
      return;
    }
    // Drops the role's whole set, not just projectId, along with the project-and-role entry in the
    // other cache.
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

  void fill(final String projectId) {
    final Response<Iterable<TeamForgeRoleData>> resp =
        roleRowsCache.get(projectId);
    // A response without a payload, such as a failed lookup, appends nothing.
    if (resp.payload().isPresent()) {
      final Iterable<String> projAdmins =
          Iterables.transform(Iterables.filter(resp.payload().get(), isProjectAdminRole),
            ROLE_ROW_TO_ID);
      for (String projAdmin : projAdmins) {
        append(projAdmin, projectId);
      }
    }
  }

  /**
   * Add project to be available for given admin role
   */
  void append(final TeamForgeRoleData role, final String tfProjectId) {
    append(role.getId(), tfProjectId);
  }

  private void append(final String roleId, final String tfProjectId) {
    if (cache == null) {
      return;
    }
    // The cached set is mutable, so it is changed in place. The other cache is invalidated only
    // when the project was newly added, not for a duplicate.
    if (cache.getUnchecked(roleId).add(tfProjectId)) {
      uuidsCache.invalidate(tfProjectId, roleId);
    }
  }

  static class Loader extends CacheLoader<String, Set<String>> {
    @Override
    public Set<String> load(final String key) throws Exception {
      // Synchronized because append adds to it in place while other callers read it.
      return Collections.synchronizedSet(Sets.<String>newHashSet());
    }
  }

  static class RemovalListener implements
      CacheRemovalListener<String, Set<String>> {
    private final String pluginName;
    private final AccountGroupToProjectAdminCache accountGroupToProjectAdminCache;


    @Inject
    RemovalListener(@PluginName String pluginName,
        AccountGroupToProjectAdminCache accountGroupToProjectAdminCache) {
      this.pluginName = pluginName;
      this.accountGroupToProjectAdminCache = accountGroupToProjectAdminCache;
    }

    @Override
    public void
        onRemoval(
          String pluginName,
          String cacheName,
          RemovalNotification<String, Set<String>> notification) {
      // The listener receives notices for any plugin and cache, so it acts only on this plugin's
      // name and this cache's name.
      if (this.pluginName.equals(pluginName)
          && ProjectAdminRolesCache.CACHE_NAME.equals(cacheName)) {
        accountGroupToProjectAdminCache.invalidateAll();
      }

    }

  }
}
