/*
 * Turns the cached list of a user's TeamForge projects into direct-project-member group UUIDs, one
 * for each project row, built from the project id. An injected flag gates the feature. When the
 * flag is off, or when the cached response has no payload, the result is an empty set.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.ProjectSoapRow;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.annotations.TeamForgeSupportDefaultAccessPermission;
import com.galroto.gerrit.caches.UserProjectsListCache;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;

/** Provides direct project membership to TeamForge based on cached responses.
 */
@Singleton
public class TeamForgeDirectProjectMembershipProvider {

    /**
     * A null row maps to null instead of throwing, so a null entry in the list shows up as a null
     * element in the output.
     */
    private static final Function<ProjectSoapRow, AccountGroup.UUID> TO_DIRECT_PROJECT_MEMBER_GROUP =
            new Function<ProjectSoapRow, AccountGroup.UUID>() {
                @Override
                public AccountGroup.UUID apply(ProjectSoapRow project) {
                    if (project == null) {
                        return null;
                    }
                    return AccountGroupUtil.newDirectProjectMemberUUID(project.getId());
                }
            };

    private final UserProjectsListCache userProjectsCache;
    private final boolean supportDefaultAccessPermissions;

    @Inject
    TeamForgeDirectProjectMembershipProvider(UserProjectsListCache userProjectsCache,
                                             @TeamForgeSupportDefaultAccessPermission boolean supportDefaultAccessPermissions) {
        this.userProjectsCache = userProjectsCache;
        this.supportDefaultAccessPermissions = supportDefaultAccessPermissions;
    }

    public Iterable<AccountGroup.UUID> get(String username) {
        // When default access permissions are disabled, the cache is never consulted.
        if (!supportDefaultAccessPermissions) {
            return Collections.emptySet();
        }
        final Response<Iterable<ProjectSoapRow>> projectsResponse = userProjectsCache.get(username);
        if (!projectsResponse.payload().isPresent()) {
            return Collections.emptySet();
        }
        // The transform is lazy, so the mapping runs on each iteration, and two rows with the same
        // project id give the same UUID twice.
        return FluentIterable.from(projectsResponse.payload().get())
                .transform(TO_DIRECT_PROJECT_MEMBER_GROUP);
    }

}
