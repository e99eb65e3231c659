/*
 * Computes a user's group UUIDs from the user's TeamForge group roles plus site-admin and
 * site-wide groups. When project-hierarchy sync is on, the roles are first expanded with project
 * admin roles and dashboard roles derived from them. If the base role lookup is absent, the result
 * is an empty set and the site-admin and site-wide sources are never consulted. The result is a
 * new HashSet, so a group reached through several sources appears once.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.caches.AccountGroupToProjectAdminCache;
import com.galroto.gerrit.converters.UsernameToSiteAdminConverter;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.Set;

class TeamForgeGroupMembership62And70Provider implements TeamForgeGroupMembershipProvider {

    private final boolean syncProjectHierarchy;
    private final UserGroupsRolesProvider userGroupRoles;
    private final UsernameToSiteAdminConverter usernameToSiteAdmin;
    private final AccountGroupToProjectAdminCache projAdminRoleCache;
    private final DashboardsGroupRoleProvider dashboardGroupRoleProvider;
    private final UserSiteWideAccountGroupsProvider userSiteWideGroupsProvider;

    @Inject
    TeamForgeGroupMembership62And70Provider(UserGroupsRolesProvider userGroupRoles, UsernameToSiteAdminConverter usernameToSiteAdmin, AccountGroupToProjectAdminCache projAdminRoleCache,
            DashboardsGroupRoleProvider dashboardGroupRoleProvider, UserSiteWideAccountGroupsProvider userSiteWideGroupsCache, @TeamForgeSyncProjectHierarchy boolean syncProjectHierarchy) {
        this.userGroupRoles = userGroupRoles;
        this.projAdminRoleCache = projAdminRoleCache;
        this.usernameToSiteAdmin = usernameToSiteAdmin;
        this.userSiteWideGroupsProvider = userSiteWideGroupsCache;
        this.dashboardGroupRoleProvider = dashboardGroupRoleProvider;
        this.syncProjectHierarchy = syncProjectHierarchy;
    }

    /**
     * The flag only decides how the role part is built. Site-admin and site-wide groups are added
     * in both modes.
     */
    @Override
    public Set<AccountGroup.UUID> get(String username) {
        Optional<Iterable<AccountGroup.UUID>> userGroupsOpt;
        if (syncProjectHierarchy) {
            userGroupsOpt = getWithProjectHierarchy(username);
        } else {
            userGroupsOpt = userGroupRoles.get(username);
        }
        // An absent role lookup ends the call here, before usernameToSiteAdmin or
        // userSiteWideGroupsProvider is called.
        if (!userGroupsOpt.isPresent()) {
            return Collections.emptySet();
        }
        Set<AccountGroup.UUID> siteAdmin = usernameToSiteAdmin.get(username);

        Iterable<AccountGroup.UUID> siteWideRoles = userSiteWideGroupsProvider.get(username);

        // Concatenation is lazy and the HashSet removes duplicates. For example, a group present
        // both in the roles and in the site-wide groups is counted once.
        return Sets.newHashSet(Iterables.concat(userGroupsOpt.get(), siteAdmin, siteWideRoles));
    }

    /**
     * Expands the user's groups with the admin roles that AccountGroupToProjectAdminCache maps
     * each group to, plus dashboard roles derived from the same groups.
     */
    private Optional<Iterable<AccountGroup.UUID>> getWithProjectHierarchy(String username) {
        Optional<Iterable<AccountGroup.UUID>> userGroupsOpt = userGroupRoles.get(username);
        if (!userGroupsOpt.isPresent()) {
            return Optional.absent();
        }
        Set<AccountGroup.UUID> adminRoles = Sets.newHashSet();
        Iterable<AccountGroup.UUID> userGroups = userGroupsOpt.get();
        // Admin roles from all groups are merged into one set, so roles shared by several groups
        // collapse.
        for (AccountGroup.UUID group : userGroups) {
            Set<AccountGroup.UUID> admins = projAdminRoleCache.get(group);
            adminRoles.addAll(admins);
        }
        // Dashboards are derived from the user's own groups only, not from the admin roles
        // collected above.
        Iterable<AccountGroup.UUID> dashboards = dashboardGroupRoleProvider.get(userGroups);
        return Optional.of(Iterables.concat(userGroups, adminRoles, dashboards));
    }

}
