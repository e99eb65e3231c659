/*
 * Computes a user's group UUIDs for the TeamForge version this provider handles. Unless both
 * project-hierarchy sync and site-wide role support are enabled, it delegates to
 * TeamForgeGroupMembership62And70Provider and adds non-restricted and direct project memberships.
 * With both enabled, it combines user groups from TeamForge80UserGroupsRolesProvider, their
 * project admin and dashboard roles, site-admin and non-restricted groups, and direct memberships.
 * Every result is a new HashSet, so duplicates across sources are removed.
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

class TeamForgeGroupMembership80Provider implements TeamForgeGroupMembershipProvider {

    private final TeamForge80UserGroupsRolesProvider userGroupRoles;
    private final AccountGroupToProjectAdminCache projAdminRoleCache;
    private final DashboardsGroupRoleProvider dashboardGroupRoleProvider;
    private final TeamForgeGroupMembership62And70Provider oldVersionProvider;
    private final UsernameToSiteAdminConverter usernameToSiteAdminConverter;
    private final UsernameToNonRestrictedConverter usernameToNonRestrictedConverter;
    private final TeamForgeDirectProjectMembershipProvider directMembershipProvider;

    private final boolean syncProjectHierarchy;
    private final boolean supportSiteWideRoles;

    @Inject
    TeamForgeGroupMembership80Provider(TeamForge80UserGroupsRolesProvider userGroupsRolesProvider,
            AccountGroupToProjectAdminCache projAdminRoleCache,
            DashboardsGroupRoleProvider dashboardGroupRoleProvider,
            TeamForgeGroupMembership62And70Provider oldVersionProvider,
            UsernameToSiteAdminConverter usernameToSiteAdminConverter,
            UsernameToNonRestrictedConverter usernameToNonRestrictedConverter,
            TeamForgeDirectProjectMembershipProvider directMembershipProvider, @TeamForgeSyncProjectHierarchy boolean syncProjectHierarchy,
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

    /**
     * Non-restricted and direct memberships are computed before the branch because both branches
     * include them.
     */
    @Override
    public Set<AccountGroup.UUID> get(String username) {
        Set<AccountGroup.UUID> nonRestricted = usernameToNonRestrictedConverter.get(username);
        Iterable<AccountGroup.UUID> directMemberships = directMembershipProvider.get(username);
        // Either flag being false selects the older computation, which applies its own sync flag
        // to the roles it builds.
        if (!syncProjectHierarchy || !supportSiteWideRoles) {
            return Sets.newHashSet(Iterables.concat(oldVersionProvider.get(username), nonRestricted, directMemberships));
        }
        // An absent group lookup returns an empty set, which also discards the non-restricted and
        // direct memberships fetched above.
        Optional<Iterable<AccountGroup.UUID>> userGroupsOpt = userGroupRoles.get(username);
        if (!userGroupsOpt.isPresent()) {
            return Collections.emptySet();
        }
        Set<AccountGroup.UUID> siteAdmin = usernameToSiteAdminConverter.get(username);

        // This branch takes no groups from UserSiteWideAccountGroupsProvider. Site-admin and
        // non-restricted groups are its only user-level additions.
        Set<AccountGroup.UUID> userProperies = Sets.newHashSet(Iterables.concat(siteAdmin, nonRestricted));
        Iterable<AccountGroup.UUID> userGroups = userGroupsOpt.get();
        Set<AccountGroup.UUID> adminRoles = Sets.newHashSet();
        // Each group's project admin roles are merged into one set, as in the older provider's
        // hierarchy expansion.
        for (AccountGroup.UUID group : userGroups) {
            Set<AccountGroup.UUID> admins = projAdminRoleCache.get(group);
            adminRoles.addAll(admins);
        }
        Iterable<AccountGroup.UUID> dashboards = dashboardGroupRoleProvider.get(userGroups);
        // The HashSet removes duplicates across the five sources.
        return Sets.newHashSet(Iterables.concat(userProperies, userGroups, adminRoles, dashboards, directMemberships));
    }
}
