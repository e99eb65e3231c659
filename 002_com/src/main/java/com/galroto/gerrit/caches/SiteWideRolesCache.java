/*
 * Caches site-wide roles from RbacSoap.getSiteWideRoleList, with one cache value of type
 * Response<RoleSoapRow> per key. The loader is assembled from three parts: a getter that makes the
 * remote call, a function that pulls the row array out of the returned list, and a function that
 * maps each row to its id as the key. It also receives a provider of this same named cache. The
 * behaviour that combines these lives in AbstractListResponseCache.Loader.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Function;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

@Singleton
public class SiteWideRolesCache extends AbstractListResponseCache<RoleSoapRow> {

  private static final String CACHE_NAME = "site_wide_roles";

  /**
   * Registers the cache named site_wide_roles with String keys, Response<RoleSoapRow> values and
   * RoleSoapListLoader as loader.
   */
  static final Module MODULE = GerritVisibleLoadingCacheHelper
      .module(CACHE_NAME, String.class, new TypeLiteral<Response<RoleSoapRow>>() {},
          RoleSoapListLoader.class);

  @Inject
  SiteWideRolesCache(@Named(CACHE_NAME) LoadingCache<String, Response<RoleSoapRow>> cache) {
    super(SiteWideRolesCache.class, cache);
  }

  private static class RoleSoapListLoader
      extends AbstractListResponseCache.Loader<RoleSoapRow, RoleSoapList> {

    /**
     * Supplies the whole site-wide list in one call; the call takes no key.
     */
    private static class RoleSoapListGetter
        implements AbstractListResponseCache.Loader.Getter<RoleSoapList> {
      private final RbacSoap rbac;

      @Inject
      RoleSoapListGetter(RbacSoap rbac) {
        this.rbac = rbac;
      }

      @Override
      public Response<RoleSoapList> get() {
        return rbac.getSiteWideRoleList();
      }
    }

    /**
     * The cache is injected through a Provider because this loader is needed to build that very
     * cache. The Provider defers the lookup past construction.
     */
    @Inject
    RoleSoapListLoader(RoleSoapListGetter listGetter,
        @Named(CACHE_NAME) final Provider<LoadingCache<String,
            Response<RoleSoapRow>>> cacheProvider) {
      super(listGetter, new Function<RoleSoapList, RoleSoapRow[]>() {
        @Override
        public RoleSoapRow[] apply(RoleSoapList list) {
          return list.getDataRows();
        }
      }, new Function<RoleSoapRow, String>() {
        @Override
        public String apply(RoleSoapRow role) {
          // Role ids serve as cache keys, so each row is reachable by its getId value.
          return role.getId();
        }
      }, cacheProvider);
    }
  }
}
