/*
 * Caches the role rows that DefaultAccessRolesProvider returns for each String key, and keeps
 * three dependent caches in step with it. A miss runs the nested loader, which asks the provider
 * for the rows. Dropping an entry also drops the clusters entry for the same key, plus the role
 * data and role cluster entries for each role id in the dropped rows. This happens both on an
 * explicit invalidate and on Gerrit's removal notification. The removal listener holds this
 * singleton and calls its private invalidateDependencies, so both paths share one routine.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.providers.DefaultAccessRolesProvider;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.server.cache.CacheModule;
import com.google.gerrit.server.cache.CacheRemovalListener;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

@Singleton
public class DefaultAccessRoleRowsCache extends AbstractResponseCache<String, Iterable<TeamForgeRoleData>> {
    private static final String CACHE_NAME = "default_access_role_rows";
    /**
     * Declares the named cache with its loader and binds RemovalListener into Gerrit's set of
     * cache removal listeners, using the helper's five-argument module overload.
     */
    static final CacheModule MODULE =
            GerritVisibleLoadingCacheHelper.module(CACHE_NAME, 
                                                   String.class,
                                                   new TypeLiteral<Response<Iterable<TeamForgeRoleData>>>() {}, 
                                                   DefaultAccessRoleRowsCacheLoader.class, 
                                                   RemovalListener.class);

    /**
     * clustersCache is keyed by the same String as this cache; roleDataCache and roleClustersCache
     * are keyed by role id.
     */
    private final DefaultAccessClustersListCache clustersCache;
    private final RoleDataCache roleDataCache;
    private final RoleClusterCache roleClustersCache;

    @Inject
    DefaultAccessRoleRowsCache(@Named(CACHE_NAME) LoadingCache<String, Response<Iterable<TeamForgeRoleData>>> cache,
                               DefaultAccessClustersListCache clustersCache,
                               RoleDataCache roleDataCache,
                               RoleClusterCache roleClustersCache) {
        super(DefaultAccessRoleRowsCache.class, cache);
        this.clustersCache = clustersCache;
        this.roleDataCache = roleDataCache;
        this.roleClustersCache = roleClustersCache;
    }

    @Override
    public void invalidate(String key) {
        // Dependencies go first, while the rows for the key can still be read through the
        // inherited get to find which role ids to drop.
        invalidateDependencies(key);
        cache.invalidate(key);
    }

    @Override
    public void invalidateAll() {
        // No walk over role ids is needed here, because every dependent cache is cleared whole.
        cache.invalidateAll();
        clustersCache.invalidateAll();
        roleDataCache.invalidateAll();
        roleClustersCache.invalidateAll();
    }

    private void invalidateDependencies(String key) {
        invalidateDependencies(key, get(key));
    }

    private void invalidateDependencies(String key, Response<Iterable<TeamForgeRoleData>> affectedRoles) {
        clustersCache.invalidate(key);
        // Without a payload there are no role ids to follow, so only the clusters entry for the
        // key is dropped.
        if (!affectedRoles.payload().isPresent()) {
            return;
        }
        for (TeamForgeRoleData role : affectedRoles.payload().get()) {
            roleDataCache.invalidate(role.getId());
            roleClustersCache.invalidate(role.getId());
        }
    }

    /**
     * Runs on a cache miss, and whatever Response the provider returns for the key is stored as
     * the cached value.
     */
    static class DefaultAccessRoleRowsCacheLoader
            extends CacheLoader<String, Response<Iterable<TeamForgeRoleData>>> {
        private final DefaultAccessRolesProvider rolesProvider;

        @Inject
        DefaultAccessRoleRowsCacheLoader(DefaultAccessRolesProvider rolesProvider) {
            this.rolesProvider = rolesProvider;
        }

        @Override
        public Response<Iterable<TeamForgeRoleData>> load(String key) throws Exception {
            return rolesProvider.get(key);
        }
    }

    static class RemovalListener implements CacheRemovalListener<String, Response<Iterable<TeamForgeRoleData>>> {

        private final String pluginName;
        private final DefaultAccessRoleRowsCache defaultAccessRoleRowsCache;

        @Inject
        RemovalListener(@PluginName String pluginName,
                        DefaultAccessRoleRowsCache defaultAccessRoleRowsCache) {
            this.pluginName = pluginName;
            this.defaultAccessRoleRowsCache = defaultAccessRoleRowsCache;
        }

        @Override
        public void onRemoval(String pluginName, String cacheName,
                              RemovalNotification<String, Response<Iterable<TeamForgeRoleData>>> notification) {
            // Each removal arrives with a plugin name and a cache name, so only events whose
            // plugin matches the injected one and whose cache is default_access_role_rows are
            // handled. An event from another plugin's cache of the same name is ignored.
            if (this.pluginName.equals(pluginName) && CACHE_NAME.equals(cacheName)) {
                defaultAccessRoleRowsCache.invalidateDependencies(notification.getKey(), notification.getValue());
            }
        }
    }
}
