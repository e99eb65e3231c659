/*
 * Builds the full set of group UUIDs for a user. The base list of groups and roles comes from the
 * groups-roles provider; when hierarchy sync is on, it is extended with the project-admin groups
 * mapped from each entry and with dashboard groups. Site-admin groups and site-wide groups are
 * then added. If the base lookup is absent, the result is an empty set rather than an exception.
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
  TeamForgeGroupMembership62And70Provider(UserGroupsRolesProvider userGroupRoles, UsernameToSiteAdminConverter usernameToSiteAdmin, AccountGroupToProjectAdminCache projAdminRoleCache, DashboardsGroupRoleProvider dashboardGroupRoleProvider, UserSiteWideAccountGroupsProvider userSiteWideGroupsProvider, @TeamForgeSyncProjectHierarchy boolean syncProjectHierarchy) {
    this.userGroupRoles = userGroupRoles;
    this.projAdminRoleCache = projAdminRoleCache;
    this.usernameToSiteAdmin = usernameToSiteAdmin;
    this.userSiteWideGroupsProvider = userSiteWideGroupsProvider;
    this.dashboardGroupRoleProvider = dashboardGroupRoleProvider;
    this.syncProjectHierarchy = syncProjectHierarchy;
  }

  @Override
  public Set<AccountGroup.UUID> get(String username) {
    Optional<Iterable<AccountGroup.UUID>> userGroupsOpt;
    // The injected flag picks the lookup once per call: with sync off, no admin-role or dashboard
    // groups are added.
    if (syncProjectHierarchy) {
      userGroupsOpt = getWithProjectHierarchy(username);
    } else {
      userGroupsOpt = userGroupRoles.get(username);
    }
    // An absent base lookup returns empty before the site-admin and site-wide providers are
    // called, even if those would succeed.
    if (!userGroupsOpt.isPresent()) return Collections.emptySet();
    Set<AccountGroup.UUID> siteAdmin = usernameToSiteAdmin.get(username);
    Iterable<AccountGroup.UUID> siteWideRoles = userSiteWideGroupsProvider.get(username);
    // The hash set materializes the lazy views and collapses duplicates across the three sources,
    // so the result has each UUID once.
    return Sets.newHashSet(Iterables.concat(userGroupsOpt.get(), siteAdmin, siteWideRoles));
  }

  private Optional<Iterable<AccountGroup.UUID>> getWithProjectHierarchy(String username) {
    Optional<Iterable<AccountGroup.UUID>> userGroupsOpt = userGroupRoles.get(username);
    if (!userGroupsOpt.isPresent()) {
      return Optional.absent();
    }
    Set<AccountGroup.UUID> adminRoles = Sets.newHashSet();
    Iterable<AccountGroup.UUID> userGroups = userGroupsOpt.get();
    // userGroups may be a lazy view; it is iterated here, again by the dashboard provider and once
    // more when get builds its set, repeating any transform each time.
    for (AccountGroup.UUID group : userGroups) {
      Set<AccountGroup.UUID> admins = projAdminRoleCache.get(group);
      adminRoles.addAll(admins);
    }
    // Dashboard groups are derived from the base groups only, not from the admin groups collected
    // above.
    Iterable<AccountGroup.UUID> dashboards = dashboardGroupRoleProvider.get(userGroups);
    // The concatenation stays lazy and may hold duplicates; get later copies it into a hash set.
    return Optional.of(Iterables.concat(userGroups, adminRoles, dashboards));
  }
}
