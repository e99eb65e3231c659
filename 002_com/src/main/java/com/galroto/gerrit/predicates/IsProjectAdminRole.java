/*
 * Decides whether a role grants project administration. It asks the RBAC SOAP service for the
 * role's operation clusters, then searches them with IsProjectAdminCluster.
 */
package com.galroto.gerrit.predicates;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;

/**
 * Checks whether a TeamForge role contains the project admin operation cluster.
 */
@Singleton
public class IsProjectAdminRole implements Predicate<TeamForgeRoleData> {
  private final RbacSoap rbac;
  private final IsProjectAdminCluster isProjectAdminCluster;

  @Inject
  IsProjectAdminRole(RbacSoap rbac, IsProjectAdminCluster isProjectAdminCluster) {
    this.rbac = rbac;
    this.isProjectAdminCluster = isProjectAdminCluster;
  }

  @Override
  public boolean apply(TeamForgeRoleData input) {
    // Each check makes one remote call. A response without a payload is read as "not an admin
    // role".
    Response<RoleClusterSoapList> clusterList = rbac.listCluster(input.getId());
    if (clusterList.payload().isPresent()) {
      RoleClusterSoapRow[] clusters = clusterList.payload().get().getDataRows();
      // Returns true as soon as any row matches; an empty row array gives false.
      return Iterables.tryFind(Arrays.asList(clusters), isProjectAdminCluster).isPresent();
    } else {
      return false;
    }
  }
}
