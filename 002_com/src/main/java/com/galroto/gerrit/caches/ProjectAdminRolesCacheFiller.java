/*
 * Gates every update of ProjectAdminRolesCache on the injected project-hierarchy sync flag; when
 * the flag is false, each method does nothing.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.predicates.IsProjectAdminCluster;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;

@Singleton
public class ProjectAdminRolesCacheFiller {
  private final boolean syncProjHierarchy;
  private final ProjectAdminRolesCache cache;
  private final IsProjectAdminCluster isProjAdminRole;

  @Inject
  ProjectAdminRolesCacheFiller(
     ProjectAdminRolesCache cache, IsProjectAdminCluster isProjAdminRole,
      @TeamForgeSyncProjectHierarchy boolean syncProjHierarchy) {
    this.cache = cache;
    this.isProjAdminRole = isProjAdminRole;
    this.syncProjHierarchy = syncProjHierarchy;
  }

  public void invalidate(String projectId, String roleId) {
    if (syncProjHierarchy) {
      cache.invalidate(projectId, roleId);
    }
  }

  public void invalidateAll() {
    if (syncProjHierarchy) {
      cache.invalidateAll();
    }
  }

  /**
   * Appends the project to the role's set only when at least one of the role's clusters passes
   * IsProjectAdminCluster. clusters must be non-null, and an empty array appends nothing.
   */
  public void fill(String projectId, TeamForgeRoleData role,
      RoleClusterSoapRow[] clusters) {
    if (!syncProjHierarchy) {
      return;
    }
    final Optional<RoleClusterSoapRow> projAdminCluster =
        Iterables.tryFind(Arrays.asList(clusters), isProjAdminRole);
    if (projAdminCluster.isPresent()) {
      cache.append(role, projectId);
    }
  }

  /**
   * Rebuilds from the project's role rows instead of cluster data, filtering them with the
   * role-level predicate inside the cache.
   */
  public void fill(String projectId) {
    if (syncProjHierarchy) {
      cache.fill(projectId);
    }
  }
}
