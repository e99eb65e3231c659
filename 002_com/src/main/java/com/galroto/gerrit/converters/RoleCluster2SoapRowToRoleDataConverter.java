/*
 * Wraps a role cluster row as TeamForgeRoleData by loading the full role through RoleDataCache and
 * pairing it with the row's user class in a DefaultAccessPermissionsRoleData. Missing role data is
 * fatal rather than skipped.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.rbac.RoleCluster2SoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapDO;
import com.galroto.gerrit.caches.RoleDataCache;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Function;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts (wraps) a RoleCluster2SoapRow into a TeamForgeRoleData.
 *
 */
@Singleton
public class RoleCluster2SoapRowToRoleDataConverter implements
    Function<RoleCluster2SoapRow, TeamForgeRoleData> {

  private static final Logger LOG = LoggerFactory.getLogger(RoleCluster2SoapRowToRoleDataConverter.class);

  private final RoleDataCache dataCache;

  @Inject
  RoleCluster2SoapRowToRoleDataConverter(RoleDataCache dataCache) {
    this.dataCache = dataCache;
  }

  @Override
  public TeamForgeRoleData apply(RoleCluster2SoapRow cluster2) {
    final RoleSoapDO roleSoapData = getRoleSoapData(cluster2.getRoleId());
    return new DefaultAccessPermissionsRoleData(roleSoapData, cluster2.getUserClass());
  }

  private RoleSoapDO getRoleSoapData(String roleId) {
    final Response<RoleSoapDO> responseData = dataCache.get(roleId);
    // An absent payload or an error both end in a logged message and a RuntimeException, which
    // wraps the response's own exception when one is present and otherwise carries the logged
    // text; apply therefore never builds role data from a missing role.
    if (responseData.isPayloadAbsentOrHasError()) {
      final String error =
          String.format("Data retrieval for role %s failed!", roleId);
      LOG.error(error);
      if (responseData.exception().isPresent()) {
        throw new RuntimeException(responseData.exception().get().get());
      }
      throw new RuntimeException(error);
    }
    return responseData.payload().get();
  }
}
