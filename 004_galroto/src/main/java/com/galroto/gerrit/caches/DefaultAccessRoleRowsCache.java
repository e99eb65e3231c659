/*
 * Caches, per key, the default-access role rows that DefaultAccessRolesProvider returns, and keeps
 * three dependent caches in step. Dropping a key also drops that key's entry in
 * DefaultAccessClustersListCache. For each role row the key held, it also drops the role's entries
 * in RoleDataCache and RoleClusterCache. This happens on explicit invalidation and through the
 * removal listener, so removals reported for this cache reach the dependents too.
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
public class DefaultAccessRoleRowsCache
		extends AbstractResponseCache<String, Iterable<TeamForgeRoleData>>{

	private static final String CACHE_NAME = "default_access_role_rows";

	static final CacheModule MODULE =
			GerritVisibleLoadingCacheHelper.module(
				CACHE_NAME,
				String.class,
				new TypeLiteral<Response<Iterable<TeamForgeRoleData>>>(){},
				DefaultAccessRoleRowsCacheLoader.class,
				RemovalListener.class);

	private final DefaultAccessClustersListCache clustersCache;
	private final RoleDataCache roleDataCache;
	private final RoleClusterCache roleClustersCache;

	@Inject
	DefaultAccessRoleRowsCache(
			final @Named(CACHE_NAME) LoadingCache<String, Response<Iterable<TeamForgeRoleData>>> cache,
			final DefaultAccessClustersListCache clustersCache,
			final RoleDataCache roleDataCache,
			final RoleClusterCache roleClustersCache) {
		super(DefaultAccessRoleRowsCache.class, cache);
		this.clustersCache = clustersCache;
		this.roleDataCache = roleDataCache;
		this.roleClustersCache = roleClustersCache;
	}

	/**
	 * Dependencies are cleared before the entry itself because get(key) is what supplies the role
	 * ids. Calling it after invalidating would load the rows again. If the key is not cached yet,
	 * get(key) loads it first.
	 */
	public void invalidate(String key){
		invalidateDependencies(key);
		cache.invalidate(key);
	}

	/**
	 * Clears all four caches wholesale, so no per-role lookup is needed.
	 */
	public void invalidateAll(){
		cache.invalidateAll();
		clustersCache.invalidateAll();
		roleDataCache.invalidateAll();
		roleClustersCache.invalidateAll();
	}

	private void invalidateDependencies(final String key){
		invalidateDependencies(key, get(key));

	}

	private void invalidateDependencies(String key,
			Response<Iterable<TeamForgeRoleData>> affectedRoles) {

		clustersCache.invalidate(key);
		// Error or missing responses carry no rows, so only the clusters entry is dropped.
		if(!affectedRoles.payload().isPresent())
			return;
		for(TeamForgeRoleData role : affectedRoles.payload().get()) {
			roleDataCache.invalidate(role.getId());
			roleClustersCache.invalidate(role.getId());
		}
	}

	static class DefaultAccessRoleRowsCacheLoader
			extends CacheLoader<String, Response<Iterable<TeamForgeRoleData>>> {

		private final DefaultAccessRolesProvider rolesProvider;

		@Inject
		DefaultAccessRoleRowsCacheLoader(
				final DefaultAccessRolesProvider rolesProvider) {
			this.rolesProvider = rolesProvider;
		}

		@Override
		public Response<Iterable<TeamForgeRoleData>> load(String key)
				throws Exception {
			return rolesProvider.get(key);
		}
	}

	static class RemovalListener
			implements CacheRemovalListener<String, Response<Iterable<TeamForgeRoleData>>> {

		private final String pluginName;
		private final DefaultAccessRoleRowsCache defaultAccessRoleRowsCache;

		@Inject
		RemovalListener(
			final @PluginName String pluginName,
			final DefaultAccessRoleRowsCache defaultAccessRoleRowsCache) {

			this.pluginName = pluginName;
			this.defaultAccessRoleRowsCache = defaultAccessRoleRowsCache;
		}

		@Override
		public void onRemoval(
				String pluginName,
				String cacheName,
				RemovalNotification<String, Response<Iterable<TeamForgeRoleData>>> notification) {

			// Only removals from this plugin's default_access_role_rows cache trigger dependency
			// invalidation. It uses the removed value instead of loading the rows again.
			if(this.pluginName.equals(pluginName) &&
					CACHE_NAME.equals(cacheName)) {
				defaultAccessRoleRowsCache.invalidateDependencies(
						notification.getKey(),
						notification.getValue());
			}
		}

	}

}
