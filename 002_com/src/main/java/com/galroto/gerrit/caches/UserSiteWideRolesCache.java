/*
 * Caches, per username, the site-wide role list returned by the RBAC SOAP service. Lookups are
 * inherited from the response cache base class. The loader makes one SOAP call per username, and
 * the whole Response it returns is cached. invalidate(username) or invalidateAll forces a fresh
 * call on the next lookup.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

/**
 * Cache which stores site wide roles for users.
 */
@Singleton
public class UserSiteWideRolesCache extends
        AbstractResponseCache<String, RoleSoapList> {
    private static final String NAME = "user-site-wide-roles";

    static final Module MODULE = GerritVisibleLoadingCacheHelper.module(NAME,
            String.class, new TypeLiteral<Response<RoleSoapList>>() {
            }, UserSiteWideRolesCache.Loader.class);

    @Inject
    UserSiteWideRolesCache(
            @Named(NAME) LoadingCache<String, Response<RoleSoapList>> cache) {
        super(UserSiteWideRolesCache.class, cache);
    }

    public void invalidate(String username) {
        cache.invalidate(username);
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

    /**
     * Loader for {@link UserSiteWideRolesCache}s.
     */
    static class Loader extends CacheLoader<String, Response<RoleSoapList>> {
        private final RbacSoap rbac;

        @Inject
        Loader(RbacSoap rbac) {
            this.rbac = rbac;
        }

        @Override
        public Response<RoleSoapList> load(String username) throws Exception {
            // The response is cached as returned; if the call throws instead, Guava stores nothing
            // and the next lookup calls again.
            return this.rbac.getUserSiteWideRoleList(username);
        }
    }
}
