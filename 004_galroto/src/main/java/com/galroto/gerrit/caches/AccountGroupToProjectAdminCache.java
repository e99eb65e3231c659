/*
 * Maps an account group UUID to the UUIDs of the project-admin groups it implies. Each set is
 * computed once and kept until invalidated, since the builder sets no expiry or size limit. The
 * loader extracts a project role id from the key, asks ProjectAdminRolesCache which projects that
 * role covers, and makes one project-admin UUID per project.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.AccountGroupUtil;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

@Singleton
public class AccountGroupToProjectAdminCache {

	private final LoadingCache<AccountGroup.UUID, Set<AccountGroup.UUID>> cache;

	@Inject
	AccountGroupToProjectAdminCache(final Loader loader) {
		this.cache = CacheBuilder.newBuilder()
				.build(loader);
	}

	/**
	 *  WARNING Never returns <code>null</code>.
	 */
	public Set<AccountGroup.UUID> get(final AccountGroup.UUID key) {
		return cache.getUnchecked(key);
	}

	/**
	 * Rebuilds the key with AccountGroupUtil.newUUID from the project and role ids, so only that
	 * one role's entry is dropped.
	 */
	void invalidate(
			final String projectId,
			final String roleId) {

		cache.invalidate(AccountGroupUtil.newUUID(projectId, roleId));
	}

	void invalidateAll() {
		cache.invalidateAll();
	}

	static class Loader extends CacheLoader<AccountGroup.UUID, Set<AccountGroup.UUID>> {

		@Inject
		Loader (Provider<ProjectAdminRolesCache> projAdminRolesCache) {
			this.projAdminRolesCacheProvider = projAdminRolesCache;
		}
		@Override
		public Set<AccountGroup.UUID> load(AccountGroup.UUID key) throws Exception {
			final Optional<String> roleIdOpt = AccountGroupUtil.getProjectRoleId(key);
			if(roleIdOpt.isPresent()) {
				final String roleId = roleIdOpt.get();
				final ProjectAdminRolesCache projectAdminRoleRows = projAdminRolesCacheProvider.get();
				final Collection<String> projectIds = projectAdminRoleRows.get(roleId);

				final ImmutableSet.Builder<AccountGroup.UUID> builder = ImmutableSet.builder();
				for(final String projectId : projectIds) {
					builder.add(AccountGroupUtil.newProjectAdminUUID(projectId));
				}
				return builder.build();
			}
			// Keys that carry no project role id map to an empty set, never to null.
			return Collections.emptySet();

		}
		private final Provider<ProjectAdminRolesCache> projAdminRolesCacheProvider;
	}
}
