/*
 * Collects the group UUIDs granted by a role from the operation clusters that RoleClusterRowsCache
 * returns for it. Each cluster passes a prefix filter, and accepted clusters are expanded by
 * computeRoles. Results go into a HashSet, so UUIDs repeated across clusters collapse into one
 * entry.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.caches.RoleClusterRowsCache;
import com.galroto.gerrit.objects.AccessLevel;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transforms a site-wide role into the corresponding gerrit groups:
 * the role's own group plus, for each scm cluster, the virtual role groups
 * for the PUBLIC and GATED access levels (and PRIVATE unless the role
 * prevents inheritance), and the virtual project admin group for the
 * project admin cluster (unless the role prevents inheritance).
 *
 */
@Singleton
public class SiteWideRoleToGerritGroup implements
    Function<RoleSoapRow, Set<AccountGroup.UUID>> {

  private static final String SCM_CLUSTER_PREFIX = "scm_";
  private static final Logger LOG = LoggerFactory
      .getLogger(SiteWideRoleToGerritGroup.class);

  private final RoleClusterRowsCache roleClusterRowsCache;

  /**
   * Removes only the first "scm_", e.g. "scm_view" becomes "view"; the match is case-sensitive, so
   * a cluster "SCM_view", which apply accepts through its lower-cased prefix test, keeps its text
   * unchanged.
   */
  public static String extractClusterId(String clusterId) {
    return clusterId.replaceFirst(SCM_CLUSTER_PREFIX, "");
  }

  @Inject
  public SiteWideRoleToGerritGroup(RoleClusterRowsCache roleClusterRowsCache) {
    this.roleClusterRowsCache = roleClusterRowsCache;
  }

  @Override
  public Set<AccountGroup.UUID> apply(RoleSoapRow role) {
    Set<AccountGroup.UUID> result = Sets.newHashSet();
    Response<RoleClusterSoapRow[]> clustersResp =
        roleClusterRowsCache.get(role.getId());
    // If the clusters cannot be fetched, only an error is logged and the empty set is returned,
    // without even the role's own UUID, so such a role grants nothing.
    if (clustersResp.payload().isPresent()) {
      RoleClusterSoapRow[] clusters = clustersResp.payload().get();
      for (final RoleClusterSoapRow clusterRow : clusters) {
        String clusterId = clusterRow.getOperationClusterName();
        /* Only repository/code-review related clusters or project admin clusters are managed */
        if (clusterId.toLowerCase().startsWith(SCM_CLUSTER_PREFIX) ||
            "project_admin".equals(clusterId)) {
          result.addAll(computeRoles(role, clusterId));
        }
      }

      // Added once after the loop, even when no cluster matched, so any role whose clusters were
      // fetched contributes at least its own group.
      result.add(AccountGroupUtil.newSiteWideRole(role));
    } else {
      Response.logError(LOG, clustersResp, "Cannot get clusters for role: {}",
          role.getId());
    }

    return result;
  }

  /**
   * For a role without preventInheritance, cluster "scm_view" yields three "view" UUIDs, at
   * PUBLIC, GATED and PRIVATE; with preventInheritance only PUBLIC and GATED remain. The project
   * admin cluster yields one virtual UUID, or none when inheritance is prevented.
   */
  private List<AccountGroup.UUID> computeRoles(final RoleSoapRow roleRow,
      final String clusterId) {
    if ("project_admin".equals(clusterId)) {
      if (roleRow.getPreventInheritance()) {
        return Collections.emptyList();
      }

      return Lists.newArrayList(AccountGroupUtil
          .newSiteWideVirtualRoleUUID("project_admin"));
    }

    final String cluster = extractClusterId(clusterId);
    final List<AccountGroup.UUID> result = Lists.newArrayList(
        AccountGroupUtil.newSiteWideVirtualRoleUUID(cluster, AccessLevel.PUBLIC),
        AccountGroupUtil.newSiteWideVirtualRoleUUID(cluster, AccessLevel.GATED)
        );

    if (roleRow.getPreventInheritance()) {
      return result;
    }

    result.add(AccountGroupUtil.newSiteWideVirtualRoleUUID(cluster, AccessLevel.PRIVATE));
    return result;
  }
}
