/*
 * Lists the TeamForge roles that carry default access for a project and, as a side effect, fills
 * the role cluster cache with each role's clusters. The project's default clusters come from a
 * cache, and a helper groups their rows by role data. Each role is collected once, and its grouped
 * cluster rows are stored under the role id. Failures come back inside the Response rather than as
 * thrown exceptions, and an empty payload stands for no roles.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.rbac.RoleCluster2SoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleCluster2SoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.gerrit.annotations.TeamForgeSupportDefaultAccessPermission;
import com.galroto.gerrit.caches.DefaultAccessClustersListCache;
import com.galroto.gerrit.caches.RoleClusterCache;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultAccessRolesProvider {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultAccessRolesProvider.class);
  /**
   * Shared empty result returned whenever the feature is off or nothing is found; one constant
   * serves every such call.
   */
  private static final Response<Iterable<TeamForgeRoleData>> EMPTY_RESPONSE =
      Response.withPayload(Collections.<TeamForgeRoleData>emptyList());
  private final DefaultAccessClustersListCache defaultAccessClustersCache;
  private final RoleClusterSoapRowsByRoleDataProvider rolesAndClustersProvider;
  private final RoleClusterCache clustersCache;
  private final boolean supportDefaultAccessPermissions;

  @Inject
  DefaultAccessRolesProvider(DefaultAccessClustersListCache defaultAccessClustersCache,
                             RoleClusterSoapRowsByRoleDataProvider rolesAndClustersProvider,
                             RoleClusterCache clustersCache,
                             @TeamForgeSupportDefaultAccessPermission boolean supportDefaultAccessPermissions) {
    this.defaultAccessClustersCache = defaultAccessClustersCache;
    this.rolesAndClustersProvider = rolesAndClustersProvider;
    this.clustersCache = clustersCache;
    this.supportDefaultAccessPermissions = supportDefaultAccessPermissions;
  }

  public Response<Iterable<TeamForgeRoleData>> get(String projectId) {
    // With default access support switched off, the cache is never consulted.
    if (!supportDefaultAccessPermissions) {
      return EMPTY_RESPONSE;
    }
    Response<RoleCluster2SoapList> defaultRoleClusters = defaultAccessClustersCache.get(projectId);
    if (defaultRoleClusters.exception().isPresent()) {
      Response.logError(LOG, defaultRoleClusters, "Getting default role clusters for project {} failed.", projectId);
      // The cached error is carried over into a response of the role-list type, so callers see the
      // original failure.
      return Response.toErrorResponseOfType(defaultRoleClusters);
    }
    if (!defaultRoleClusters.payload().isPresent()) {
      LOG.info("There is no default access clusters for project {}", projectId);
      return EMPTY_RESPONSE;
    }
    return getRowsFromClusters(defaultRoleClusters.payload().get().getDataRows());
  }

  private Response<Iterable<TeamForgeRoleData>> getRowsFromClusters(RoleCluster2SoapRow[] roleCluster2SoapRows) {
    // No rows means no roles, so the grouping helper is skipped.
    if (roleCluster2SoapRows.length == 0) {
      return EMPTY_RESPONSE;
    }
    List<TeamForgeRoleData> roles = Lists.newArrayList();
    try {
      Multimap<TeamForgeRoleData, RoleClusterSoapRow> clustersByRoleData =
          rolesAndClustersProvider.getClustersByRoleData(roleCluster2SoapRows);
      // asMap gives one entry per distinct role. For example, rows for role R1 in clusters A and B
      // and for R2 in cluster C yield roles R1 and R2, with R1's id cached to a two-row list and
      // R2's to a one-row list.
      for (Map.Entry<TeamForgeRoleData, Collection<RoleClusterSoapRow>> roleClusters :
          clustersByRoleData.asMap().entrySet()) {
        roles.add(roleClusters.getKey());
        RoleClusterSoapList clustersList = new RoleClusterSoapList();
        clustersList.setDataRows(Iterables.toArray(roleClusters.getValue(), RoleClusterSoapRow.class));
        clustersCache.put(roleClusters.getKey().getId(), clustersList);
      }
    } catch (RuntimeException e) {
      return new Response<Iterable<TeamForgeRoleData>>(e);
    }
    return Response.withPayload((Iterable<TeamForgeRoleData>) roles);
  }
}
