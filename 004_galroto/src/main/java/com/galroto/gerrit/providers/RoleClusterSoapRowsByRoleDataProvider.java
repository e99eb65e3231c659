/*
 * Groups RoleCluster2SoapRow entries by the role data that the injected converter computes for
 * each row. Each grouped row is presented as a RoleClusterSoapRow that carries only the folder id
 * and operation cluster name.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.rbac.RoleCluster2SoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.gerrit.converters.RoleCluster2SoapRowToRoleDataConverter;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;

@Singleton
public class RoleClusterSoapRowsByRoleDataProvider {
  /**
   * Copies just two fields; a null input gives null.
   */
  private static final Function<RoleCluster2SoapRow, RoleClusterSoapRow> CLUSTER2_TO_CLUSTER =
      new Function<RoleCluster2SoapRow, RoleClusterSoapRow>() {
        @Override
        public RoleClusterSoapRow apply(RoleCluster2SoapRow cluster2) {
          if (cluster2 == null) {
            return null;
          }

          RoleClusterSoapRow clusterSoapRow = new RoleClusterSoapRow();
          clusterSoapRow.setFolderId(cluster2.getFolderId());
          clusterSoapRow.setOperationClusterName(cluster2.getOperationClusterName());
          return clusterSoapRow;
        }
      };

  private final RoleCluster2SoapRowToRoleDataConverter roleCluster2SoapRowToRoleDataConverter;

  @Inject
  RoleClusterSoapRowsByRoleDataProvider(
      final RoleCluster2SoapRowToRoleDataConverter roleCluster2SoapRowToRoleDataConverter) {
    this.roleCluster2SoapRowToRoleDataConverter = roleCluster2SoapRowToRoleDataConverter;
  }

  public Multimap<TeamForgeRoleData, RoleClusterSoapRow> getClustersByRoleData(
      RoleCluster2SoapRow[] roleCluster2SoapRows) {

    // Copies the array into a list so it can be passed to Multimaps.index.
    ArrayList<RoleCluster2SoapRow> roleCluster2Rows = Lists.newArrayList(roleCluster2SoapRows);

    // The converter is applied once per row and its result becomes the key. Within a key, rows
    // keep their input order; ImmutableListMultimap rejects null keys and values.
    ImmutableListMultimap<TeamForgeRoleData, RoleCluster2SoapRow> roleClusters2ByRoleSoapRow =
        Multimaps.index(roleCluster2Rows, roleCluster2SoapRowToRoleDataConverter);

    // transformValues returns a view, so the conversion runs each time a value is read, not once
    // here.
    return Multimaps.transformValues(roleClusters2ByRoleSoapRow, CLUSTER2_TO_CLUSTER);
  }
}
