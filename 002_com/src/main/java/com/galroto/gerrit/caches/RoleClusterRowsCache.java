/*
 * Unwraps the per-role cluster list from RoleClusterCache into its row array. The payload,
 * exception or empty shape of the Response is kept in the result.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

/**
 * Cache which hold ID -> RoleClusterRow as row instead of RoleClusterList.
 */
@Singleton
public class RoleClusterRowsCache {

  /**
   * A provider, so the RoleClusterCache instance is fetched on each get.
   */
  private final Provider<RoleClusterCache> roleClusterCache;

  @Inject
  RoleClusterRowsCache(final Provider<RoleClusterCache> roleClusterCache) {
    this.roleClusterCache = roleClusterCache;
  }

  /**
   * A payload whose row array is null becomes an absent payload. When there is neither a payload
   * nor an exception, the result is empty as well.
   */
  public Response<RoleClusterSoapRow[]> get(String roleId) {
    final Response<RoleClusterSoapList> roleClusterList =
        roleClusterCache.get().get(roleId);
    if (roleClusterList.payload().isPresent()) {
      RoleClusterSoapRow[] value =
          roleClusterList.payload().get().getDataRows();
      return new Response<RoleClusterSoapRow[]>(Optional.fromNullable(value));
    } else if (roleClusterList.exception().isPresent()) {
      // Passes the exception through.
      return new Response<RoleClusterSoapRow[]>(roleClusterList
          .exception().get());
    }
    return new Response<RoleClusterSoapRow[]>(
        Optional.<RoleClusterSoapRow[]>absent());
  }
}
