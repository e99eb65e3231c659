/*
 * Turns group UUIDs into the project member groups whose dashboards apply. Only UUIDs that
 * AccountGroupUtil marks as project roles are kept. Each kept UUID is parsed into a TeamForge role
 * UUID and replaced by the member group UUID of its project.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.AccountGroupUtil;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Singleton;

@Singleton
public class DashboardsGroupRoleProvider {
  private static final Predicate<AccountGroup.UUID> IS_PROJECT_ROLE = new Predicate<AccountGroup.UUID>() {
    @Override
    public boolean apply(AccountGroup.UUID uuid) {
      return com.galroto.gerrit.AccountGroupUtil.isProjectRole(uuid);
    }
  };

  private static final Function<AccountGroup.UUID, AccountGroup.UUID> TO_DASHBOARD_GROUP = new Function<AccountGroup.UUID, AccountGroup.UUID>() {
    @Override
    public AccountGroup.UUID apply(AccountGroup.UUID projRole) {
      AccountGroupUtil.TeamForgeRoleUUID roleUUID = AccountGroupUtil.getTeamForgeRoleUUID(projRole);
      return AccountGroupUtil.newProjectMemberUUID(roleUUID.getProjectId());
    }
  };

  public Iterable<AccountGroup.UUID> get(Iterable<AccountGroup.UUID> roles) {
    Iterable<AccountGroup.UUID> projRoles = Iterables.filter(roles, IS_PROJECT_ROLE);
    Iterable<AccountGroup.UUID> dashboards =
        Iterables.transform(projRoles, TO_DASHBOARD_GROUP);

    // Filter and transform are lazy views. Copying into a HashSet runs them once and collapses
    // several roles in the same project into one member group.
    return Sets.newHashSet(dashboards);
  }
}
