/*
 * Looks up a role's display name. It finds the row with a matching id among the role rows cached
 * for a project, then asks GroupReferenceDataProvider for that row's name.
 */
package com.galroto.gerrit.backends;

import com.galroto.gerrit.caches.RolesAndDefaultAccessCache;
import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.gerrit.common.Nullable;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Gives the name of the TeamForge role with the given id in the given project
 * from the cached role rows.
 */
@Singleton
public class TeamForgeRoleName {

	private final RolesAndDefaultAccessCache roleRowsCache;
	private final GroupReferenceDataProvider referenceDataProvider;

	@Inject
	TeamForgeRoleName(
			final RolesAndDefaultAccessCache roleRowsCache,
			final GroupReferenceDataProvider referenceDataProvider) {

		this.roleRowsCache = roleRowsCache;
		this.referenceDataProvider = referenceDataProvider;
	}

	/**
	 * Returns null when the project's cached response has no payload or when no row has the given
	 * role id. Otherwise the name comes from the matching row.
	 */
	public @Nullable String get(
			final String projectId,
			final String roleId){
		final Optional<TeamForgeRoleData> roleName = getRoleName(projectId, roleId);
		if(!roleName.isPresent()) { return null; }
		return referenceDataProvider.getName(roleName.get());
	}

	private Optional<TeamForgeRoleData> getRoleName(
			final String projectId,
			final String roleId) {

		final Response<Iterable<TeamForgeRoleData>> userRoleList = roleRowsCache.get(projectId);
		if(!userRoleList.payload().isPresent()) { return Optional.absent();}
		final Iterable<TeamForgeRoleData> userRoles = userRoleList.payload().get();

		// tryFind returns the first matching row, so with duplicate ids the earliest row wins.
		// Null entries never match, and Objects.equal lets a null roleId match a row whose id is
		// null.
		return Iterables.tryFind(userRoles, new Predicate<TeamForgeRoleData>() {
			@Override
			public boolean apply(@Nullable final TeamForgeRoleData input) {
				return input != null ?
						Objects.equal(input.getId(), roleId) :
							false;
			}});
	}
}
