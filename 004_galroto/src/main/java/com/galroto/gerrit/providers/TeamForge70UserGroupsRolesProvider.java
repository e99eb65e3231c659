/*
 * Fetches every group and role name for a user in one private-API call and maps each name to a
 * Gerrit group UUID. Names that count as project roles use the role mapping, and all others use
 * the user-group mapping.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.gerrit.common.Nullable;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForge70UserGroupsRolesProvider extends AbstractTeamForgeUserGroupsRolesProvider {
  private static final Logger LOG = LoggerFactory.getLogger(TeamForge70UserGroupsRolesProvider.class);
  /**
   * Shared, stateless mapping that decides each name's kind independently, so a list may mix roles
   * and user groups in any order.
   */
  private static final Function<String, AccountGroup.UUID> USERGROUP_ROLE_TO_ACCOUNT_GROUP_UUID =
      new Function<String, AccountGroup.UUID>() {
        @Override
        @Nullable
        public AccountGroup.UUID apply(String input) {
          if (AccountGroupUtil.isProjectRole(input)) {
            return AccountGroupUtil.ROLE_NAME_TO_ACCOUNT_GROUP_UUID.apply(input);
          } else {
            return AccountGroupUtil.USERGROUP_NAME_TO_ACCOUNT_GROUP_UUID.apply(input);
          }
        }
      };
  private final PrivateApi privateApi;

  @Inject
  TeamForge70UserGroupsRolesProvider(PrivateApi privateApi, UserDataCache userDataCache) {
    super(userDataCache);
    this.privateApi = privateApi;
  }

  @Override
  public Optional<Iterable<AccountGroup.UUID>> get(String username) {
    throwExceptionWhenUserIsInactive(username);
    Response<List<String>> userGroupsRoles = privateApi.getUserAllRoleAndGroupList(username);
    // Failure is detected by an exception being present, not by a missing payload, so only an
    // exception yields absent.
    if (userGroupsRoles.exception().isPresent()) {
      LOG.info("Cannot get user roles and groups for user: {}", username);
      return Optional.absent();
    }
    if (userGroupsRoles.payload().isPresent()) {
      // Lazy view: each name is classified and converted again on every iteration of the result.
      Iterable<AccountGroup.UUID> memberships = Iterables.transform(userGroupsRoles.payload().get(),
          USERGROUP_ROLE_TO_ACCOUNT_GROUP_UUID);
      return Optional.of(memberships);
    } else {
      // A response with neither exception nor payload counts as success with no memberships, so
      // callers get a present but empty result.
      return Optional.of(Collections.<AccountGroup.UUID>emptySet());
    }
  }

}
