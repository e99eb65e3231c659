/*
 * Groups role cluster rows by the role each one converts to. Each group is presented as plain
 * RoleClusterSoapRow objects that carry only the folder id and the operation cluster name.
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
     * Copies only the folder id and operation cluster name into a new row, and maps a null row to
     * null.
     */
    private static final Function<RoleCluster2SoapRow, RoleClusterSoapRow> CLUSTER2_TO_CLUSTER = new Function<RoleCluster2SoapRow, RoleClusterSoapRow>() {
        @Override
        public RoleClusterSoapRow apply(RoleCluster2SoapRow cluster2) {
            if (cluster2 == null) {
                return null;
            }
            final RoleClusterSoapRow clusterSoapRow = new RoleClusterSoapRow();
            clusterSoapRow.setFolderId(cluster2.getFolderId());
            clusterSoapRow.setOperationClusterName(cluster2.getOperationClusterName());
            return clusterSoapRow;
        }
    };

    private final RoleCluster2SoapRowToRoleDataConverter roleCluster2SoapRowToRoleDataConverter;


    @Inject
    RoleClusterSoapRowsByRoleDataProvider(RoleCluster2SoapRowToRoleDataConverter roleCluster2SoapRowToRoleDataConverter) {
        this.roleCluster2SoapRowToRoleDataConverter = roleCluster2SoapRowToRoleDataConverter;
    }

    /**
     * Grouping role cluster soap rows by converted soap rows with role data.
     * Use it to aggregate cluster objects for the same role.
     */
    public Multimap<TeamForgeRoleData, RoleClusterSoapRow> getClustersByRoleData(RoleCluster2SoapRow[] roleCluster2SoapRows) {
        // The array is copied into a list, which Multimaps.index then takes as an iterable.
        final ArrayList<RoleCluster2SoapRow> roleCluster2Rows = Lists.newArrayList(roleCluster2SoapRows);
        // The converter supplies each row's key, and within each key the rows keep their array
        // order. Example: rows r1, r2 and r3 converting to roles A, B and A give A mapped to [r1,
        // r3] and B mapped to [r2].
        final ImmutableListMultimap<TeamForgeRoleData, RoleCluster2SoapRow> roleClusters2ByRoleSoapRow = Multimaps.index(roleCluster2Rows, roleCluster2SoapRowToRoleDataConverter);
        // transformValues returns a view, so CLUSTER2_TO_CLUSTER runs again and builds a new row
        // on each read of a value.
        return Multimaps.transformValues(roleClusters2ByRoleSoapRow, CLUSTER2_TO_CLUSTER);
    }
}
