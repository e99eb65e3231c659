/*
 * Caches, per string key, the role rows fetched through RbacSoap.getRoleList and converted to
 * TeamForgeRoleData. The loader is the only place a remote call happens. A SOAP exception becomes
 * an error response of the target type. A missing payload or null row array becomes one shared
 * empty response. Otherwise every row is converted. get delegates to the base class, while
 * invalidate and invalidateAll drop one key or every entry.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;
import com.galroto.gerrit.converters.RoleSoapRowToRoleDataConverter;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

@Singleton
public class RoleRowsCache extends AbstractResponseCache<String, Iterable<TeamForgeRoleData>> {
  private static final String CACHE_NAME = "role_row";
  /**
   * Shared response with an absent payload, returned for every key whose role list has no rows.
   */
  private static final Response<Iterable<TeamForgeRoleData>> EMPTY_RESPONSE = new Response<>(Optional.<Iterable<TeamForgeRoleData>>absent());
  /**
   * Registers the cache under the name role_row with String keys, response values and
   * RoleRowsCacheLoader as its loader.
   */
  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(CACHE_NAME,
      String.class, new TypeLiteral<Response<Iterable<TeamForgeRoleData>>>() {},
      RoleRowsCacheLoader.class);

  @Inject
  RoleRowsCache(@Named(CACHE_NAME) LoadingCache<String,
      Response<Iterable<TeamForgeRoleData>>> cache) {
    super(RoleRowsCache.class, cache);
  }

  @Override
  public Response<Iterable<TeamForgeRoleData>> get(String key) {
    return super.get(key);
  }

  public void invalidate(String projectId) {
    cache.invalidate(projectId);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  static class RoleRowsCacheLoader extends CacheLoader<String, Response<Iterable<TeamForgeRoleData>>> {
    private final RbacSoap rbacSoap;
    private final RoleSoapRowToRoleDataConverter converter;

    @Inject
    RoleRowsCacheLoader(RbacSoap rbacSoap, RoleSoapRowToRoleDataConverter converter) {
      this.rbacSoap = rbacSoap;
      this.converter = converter;
    }

    @Override
    public Response<Iterable<TeamForgeRoleData>> load(String key) throws Exception {
      final Response<RoleSoapList> roleList = rbacSoap.getRoleList(key);
      // Errors are checked first, so a response carrying an exception is never treated as empty.
      // An absent payload and a null getDataRows both fall through to EMPTY_RESPONSE.
      if(roleList.exception().isPresent()) {
        return Response.toErrorResponseOfType(roleList);
      } else if(!roleList.payload().isPresent() || roleList.payload().get().getDataRows() == null) {
        return EMPTY_RESPONSE;
      }
      // transform alone is a lazy view. toList converts every row once, at load time, into an
      // immutable list, so cached readers never rerun the converter.
      final Iterable<TeamForgeRoleData> roles = FluentIterable
          .from(Lists.newArrayList(roleList.payload().get().getDataRows()))
          .transform(converter)
          .toList();
      return Response.withPayload(roles);
    }
  }
}
