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
 * Obtains TeamForge role name.
 */
@Singleton
public class TeamForgeRoleName {

    private final RolesAndDefaultAccessCache roleRowsCache;
    private final GroupReferenceDataProvider referenceDataProvider;

    /**
     * Construct an instance of this class.
     *
     * @param roleRowsCache the cache of the roles of a project
     */
    @Inject
    TeamForgeRoleName(RolesAndDefaultAccessCache roleRowsCache,
            GroupReferenceDataProvider referenceDataProvider) {
        this.roleRowsCache = roleRowsCache;
        this.referenceDataProvider = referenceDataProvider;
    }

    /**
     * Obtain the name of the role represented by {@code roleId}, or {@code null}.
     *
     * @param projectId the Project's ID.
     * @param roleId the Role's ID you wish to obtain the name for.
     * @return the role name, or {@code null} if the role cannot be found.
     */
    @Nullable
    public String get(String projectId, String roleId) {
        Optional<TeamForgeRoleData> roleName = getRoleName(projectId, roleId);
        // Null here covers both an unusable roles response for the project and a role ID missing
        // from the list; callers see no difference.
        if (!roleName.isPresent()) {
            return null;
        }

        return referenceDataProvider.getName(roleName.get());
    }

    /**
     * Find the role with ID {@code roleId} in the cache and return it, or {@link Optional#absent}
     * if it cannot be found there.
     *
     * @param projectId the Project's ID.
     * @param roleId the ID of the role whose TeamForge data you wish to obtain.
     * @return the Role's data.
     */
    private Optional<TeamForgeRoleData> getRoleName(String projectId, String roleId) {
        // Each call reads the whole role list for the project from the cache.
        Response<Iterable<TeamForgeRoleData>> userRoleList = roleRowsCache.get(projectId);
        // An error or missing roles response for the project is treated like an unknown role, not
        // raised.
        if (!userRoleList.payload().isPresent()) {
            return Optional.absent();
        }
        Iterable<TeamForgeRoleData> userRoles = userRoleList.payload().get();
        // tryFind returns the first match, so if IDs repeat the earliest role in the list wins.
        return Iterables.tryFind(userRoles, new Predicate<TeamForgeRoleData>() {
            @Override
            public boolean apply(@Nullable TeamForgeRoleData input) {
                // Null list entries are skipped instead of causing an NPE.
                return input != null && Objects.equal(input.getId(), roleId);
            }
        });
    }
}
