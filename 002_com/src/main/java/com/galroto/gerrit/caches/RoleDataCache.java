/*
 * Caches role data per role ID in a Gerrit-visible loading cache named "role_data". On a miss its
 * loader calls the RBAC service's getRoleData, and AbstractResponseCache wraps the injected cache.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapDO;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

@Singleton
public class RoleDataCache extends AbstractResponseCache<String, RoleSoapDO> {
  private final static String CACHE_NAME = "role_data";

  /**
   * Installing MODULE registers the loading cache and its loader under CACHE_NAME. The constructor
   * receives that cache by the same name.
   */
  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper
      .module(
        RoleDataCache.CACHE_NAME,
        String.class,
        new TypeLiteral<Response<RoleSoapDO>>() {
        },
        RoleDataCacheLoader.class);

  @Inject
  RoleDataCache(@Named(RoleDataCache.CACHE_NAME)
  LoadingCache<String, Response<RoleSoapDO>> cache) {
    super(RoleDataCache.class, cache);
  }

  public void invalidate(final String key) {
    cache.invalidate(key);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  /**
   * Returns the service response unchanged, so failed responses are cached like successes until
   * invalidate or invalidateAll removes them.
   */
  static class RoleDataCacheLoader extends
      CacheLoader<String, Response<RoleSoapDO>> {
    private final RbacSoap rbacSoap;

    @Inject
    RoleDataCacheLoader(RbacSoap rbacSoap) {
      this.rbacSoap = rbacSoap;
    }

    @Override
    public Response<RoleSoapDO> load(String key) throws Exception {
      return rbacSoap.getRoleData(key);
    }

  }

}
