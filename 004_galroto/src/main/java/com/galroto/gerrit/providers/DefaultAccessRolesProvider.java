/*
 * Lists the roles that grant default access to a project. As a side effect, each role's clusters
 * are stored in RoleClusterCache, keyed by role id. get checks the feature flag and fetches the
 * project's default role clusters from a cache. An error from that lookup is passed on, and a
 * missing payload gives an empty list. Otherwise the rows are grouped by role through
 * RoleClusterSoapRowsByRoleDataProvider, and each group is cached. Results are wrapped in
 * Response, which carries either a payload or an exception.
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
   * One shared empty response serves all of the no-result paths.
   */
  private static final Response<Iterable<TeamForgeRoleData>> EMPTY_RESPONSE =
      Response.withPayload(Collections.<TeamForgeRoleData>emptyList());

  private final DefaultAccessClustersListCache defaultAccessClustersCache;
  private final RoleClusterSoapRowsByRoleDataProvider rolesAndClustersProvider;
  private final RoleClusterCache clustersCache;

  private final boolean supportDefaultAccessPermissions;

  @Inject
  DefaultAccessRolesProvider(
      final DefaultAccessClustersListCache defaultAccessClustersCache,
      RoleClusterSoapRowsByRoleDataProvider rolesAndClustersProvider,
      RoleClusterCache clustersCache,
      @TeamForgeSupportDefaultAccessPermission boolean supportDefaultAccessPermissions) {
    this.defaultAccessClustersCache = defaultAccessClustersCache;
    this.rolesAndClustersProvider = rolesAndClustersProvider;
    this.clustersCache = clustersCache;
    this.supportDefaultAccessPermissions = supportDefaultAccessPermissions;
  }

  public Response<Iterable<TeamForgeRoleData>> get(final String projectId) {
    // When the feature is off, no cache or TeamForge lookup happens at all.
    if (!supportDefaultAccessPermissions) {
      // always return empty if the feature is not enabled.
      return EMPTY_RESPONSE;
    }

    Response<RoleCluster2SoapList> defaultRoleClusters =
        defaultAccessClustersCache.get(projectId);

    if (defaultRoleClusters.exception().isPresent()) {
      Response.logError(LOG, defaultRoleClusters,
          "Getting default role clusters for project {} failed.", projectId);
      // Re-wraps the failed response under the return type so the caller gets the same exception.
      return Response.toErrorResponseOfType(defaultRoleClusters);
    }

    if (!defaultRoleClusters.payload().isPresent()) {
      // no response returned.
      LOG.info("There is no default access clusters for project {}", projectId);
      return EMPTY_RESPONSE;
    }

    return getRowsFromClusters(defaultRoleClusters.payload().get().getDataRows());
  }

  private Response<Iterable<TeamForgeRoleData>> getRowsFromClusters(
      RoleCluster2SoapRow[] roleCluster2SoapRows) {
    // An empty array returns early, before the grouping provider is called.
    if (roleCluster2SoapRows.length == 0) {
      return EMPTY_RESPONSE;
    }

    final List<TeamForgeRoleData> roles = Lists.newArrayList();

    try {
      Multimap<TeamForgeRoleData, RoleClusterSoapRow> clustersByRoleData =
          rolesAndClustersProvider.getClustersByRoleData(roleCluster2SoapRows);

      // asMap yields each role once with all its clusters. For example, three rows, two for role A
      // and one for B, give roles [A, B]; A is cached with 2 clusters and B with 1.
      for (Map.Entry<TeamForgeRoleData, Collection<RoleClusterSoapRow>> roleClusters :
          clustersByRoleData.asMap().entrySet()) {
        // role and its clusters
        roles.add(roleClusters.getKey());

        final RoleClusterSoapList clustersList = new RoleClusterSoapList();
        clustersList.setDataRows(Iterables
            .toArray(roleClusters.getValue(), RoleClusterSoapRow.class));
        // Overwrites any cached cluster list already stored for this role id.
        clustersCache.put(roleClusters.getKey().getId(), clustersList);
      }
    } catch (RuntimeException e) {
      return new Response<Iterable<TeamForgeRoleData>>(e);
    }

    // The cast makes the payload's type match the declared return type.
    return Response.withPayload((Iterable<TeamForgeRoleData>)roles);
  }
}
