/*
 * Caches the remote RBAC cluster list per role ID in an in-memory loading cache, wrapped by
 * AbstractResponseCache. A miss calls listCluster, and put stores a list already at hand as a
 * successful response.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapList;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Cache which holds RoleCluster per roleID mappings
 */
@Singleton
public class RoleClusterCache extends
    AbstractResponseCache<String, RoleClusterSoapList> {

  @Inject
  RoleClusterCache(final RbacSoap rbac) {
    super(
        RoleClusterCache.class,
        CacheBuilder
            .newBuilder()
            .build(
                new CacheLoader<String, Response<RoleClusterSoapList>>() {
                  @Override
                  public Response<RoleClusterSoapList> load(final String key) throws Exception {
                    // The Response is cached as returned, so a failed response stays cached like a
                    // success until it is invalidated.
                    return rbac.listCluster(key);
                  }
                }));
  }

  /**
   * Replaces any cached or failed response for the role, so the next read skips the remote call.
   */
  public void put(String roleId, RoleClusterSoapList clusters) {
    cache.put(roleId, Response.withPayload(clusters));
  }

  public void invalidate(String roleId) {
    cache.invalidate(roleId);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

}
