/*
 * Computes the set of Gerrit group UUIDs a user belongs to for TeamForge 8.0. When both
 * project-hierarchy sync and site-wide roles are enabled, it merges site-admin and non-restricted
 * groups, the user's group roles, the project-admin groups the cache maps each of those roles to,
 * dashboard groups derived from the same roles, and the user's direct project memberships.
 * Otherwise it delegates to the 6.2/7.0 membership provider and adds only the non-restricted
 * groups and direct memberships. Every result is a new HashSet, so a group reached through several
 * sources appears once.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.TeamForgeSupportSiteWideRoles;
import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.caches.AccountGroupToProjectAdminCache;
import com.galroto.gerrit.converters.UsernameToNonRestrictedConverter;
import com.galroto.gerrit.converters.UsernameToSiteAdminConverter;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.Set;

class TeamForgeGroupMembership80Provider implements
        TeamForgeGroupMembershipProvider {
    private final TeamForge80UserGroupsRolesProvider userGroupRoles;
    private final AccountGroupToProjectAdminCache projAdminRoleCache;
    private final DashboardsGroupRoleProvider dashboardGroupRoleProvider;
    private final TeamForgeGroupMembership62And70Provider oldVersionProvider;
    private final UsernameToSiteAdminConverter usernameToSiteAdminConverter;
    private final UsernameToNonRestrictedConverter usernameToNonRestrictedConverter;
    private final TeamForgeDirectProjectMembershipProvider directMembershipProvider;
    /**
     * Both flags must be true for the 8.0 lookup in get; if either is false, the older-version
     * provider is used instead.
     */
    private final boolean syncProjectHierarchy;
    private final boolean supportSiteWideRoles;

    @Inject
    TeamForgeGroupMembership80Provider(
            TeamForge80UserGroupsRolesProvider userGroupsRolesProvider,
            AccountGroupToProjectAdminCache projAdminRoleCache,
            DashboardsGroupRoleProvider dashboardGroupRoleProvider,
            TeamForgeGroupMembership62And70Provider oldVersionProvider,
            UsernameToSiteAdminConverter usernameToSiteAdminConverter,
            UsernameToNonRestrictedConverter usernameToNonRestrictedConverter,
            TeamForgeDirectProjectMembershipProvider directMembershipProvider,
            @TeamForgeSyncProjectHierarchy boolean syncProjectHierarchy,
            @TeamForgeSupportSiteWideRoles boolean supportSiteWideRoles) {
        this.userGroupRoles = userGroupsRolesProvider;
        this.projAdminRoleCache = projAdminRoleCache;
        this.dashboardGroupRoleProvider = dashboardGroupRoleProvider;
        this.oldVersionProvider = oldVersionProvider;
        this.usernameToSiteAdminConverter = usernameToSiteAdminConverter;
        this.usernameToNonRestrictedConverter = usernameToNonRestrictedConverter;
        this.directMembershipProvider = directMembershipProvider;
        this.syncProjectHierarchy = syncProjectHierarchy;
        this.supportSiteWideRoles = supportSiteWideRoles;
    }

    @Override
    public Set<AccountGroup.UUID> get(String username) {

        // Fetched before the branch because both paths include these groups, except for the early
        // empty return below.
        Set<AccountGroup.UUID> nonRestricted =
                usernameToNonRestrictedConverter.get(username);
        Iterable<AccountGroup.UUID> directMemberships =
                directMembershipProvider.get(username);

        if (syncProjectHierarchy && supportSiteWideRoles) {

            Optional<Iterable<AccountGroup.UUID>> userGroupsOpt =
                    userGroupRoles.get(username);

            // An absent role lookup returns an empty set at once, so the user then gets none of
            // the groups, not even the non-restricted or direct ones fetched above.
            if (!userGroupsOpt.isPresent()) {
                return Collections.emptySet();
            }

            // Site Admin, Property Admin, Property User
            Set<AccountGroup.UUID> siteAdmin =
                    usernameToSiteAdminConverter.get(username);
            Set<AccountGroup.UUID> userProperies =
                    Sets.newHashSet(Iterables.concat(siteAdmin, nonRestricted));

            // Project Users for Branch Users
            Iterable<AccountGroup.UUID> userGroups = userGroupsOpt.get();

            // Project Admin
            Set<AccountGroup.UUID> adminRoles = Sets.newHashSet();
            // Each role group may map to several project-admin groups; addAll merges them, so a
            // group shared by two roles is kept once.
            for (AccountGroup.UUID group : userGroups) {
                Set<AccountGroup.UUID> admins = projAdminRoleCache.get(group);
                adminRoles.addAll(admins);
            }

            // Dashboards
            Iterable<AccountGroup.UUID> dashboards =
                    dashboardGroupRoleProvider.get(userGroups);

            // The five sources are concatenated lazily and copied into one HashSet, so their order
            // does not matter and duplicates collapse.
            return Sets.newHashSet(Iterables.concat(userProperies, userGroups,
                    adminRoles, dashboards, directMemberships));
        }

        // Fall back to the membership lookup of older TeamForge versions
        return Sets.newHashSet(Iterables.concat(
                oldVersionProvider.get(username), nonRestricted,
                directMemberships));
    }
}
