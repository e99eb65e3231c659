/*
 * Maps a user's groups, project roles and raw site-wide roles, fetched in one private-API call
 * that also covers parent-project roles, to Gerrit group UUIDs. The nested Transformer turns each
 * name into zero or more UUIDs, and get flattens those into a single lazy sequence.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.gerrit.converters.RawSiteWideRoleToGerritGroup;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForge80UserGroupsRolesProvider extends AbstractTeamForgeUserGroupsRolesProvider {
  /**
   * Raw site-wide roles expand through the converter into any number of groups. A project role or
   * user group yields exactly one UUID, and a raw role whose id cannot be extracted yields none.
   */
  static class Transformer implements Function<String, Iterable<AccountGroup.UUID>> {
    private final RawSiteWideRoleToGerritGroup rawSiteWideRoleToGerritGroup;

    @Inject
    Transformer(RawSiteWideRoleToGerritGroup rawSiteWideRoleToGerritGroup) {
      this.rawSiteWideRoleToGerritGroup = rawSiteWideRoleToGerritGroup;
    }

    @Override
    public Iterable<AccountGroup.UUID> apply(String roleOrGroup) {
      if (AccountGroupUtil.isRawSiteWideRole(roleOrGroup)) {
        Optional<String> roleId = AccountGroupUtil.extractRoleIdFromRaw(roleOrGroup);
        if (roleId.isPresent()) {
          return rawSiteWideRoleToGerritGroup.apply(roleId.get());
        } else {
          // The unparseable raw role is dropped silently, with no log entry.
          return Collections.emptySet();
        }
      } else if (AccountGroupUtil.isProjectRole(roleOrGroup)) {
        // Wrapping the single UUID in a set keeps every branch returning an Iterable, which
        // transformAndConcat needs.
        return Sets.newHashSet(AccountGroupUtil.ROLE_NAME_TO_ACCOUNT_GROUP_UUID.apply(roleOrGroup));
      } else {
        return Sets.newHashSet(AccountGroupUtil.USERGROUP_NAME_TO_ACCOUNT_GROUP_UUID.apply(roleOrGroup));
      }
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(TeamForge80UserGroupsRolesProvider.class);
  private final PrivateApi privateApi;
  private final Transformer transformer;

  @Inject
  TeamForge80UserGroupsRolesProvider(final PrivateApi privateApi, final Transformer transformer, final UserDataCache userDataCache) {
    super(userDataCache);
    this.privateApi = privateApi;
    this.transformer = transformer;
  }

  @Override
  public Optional<Iterable<AccountGroup.UUID>> get(final String username) {
    throwExceptionWhenUserIsInactive(username);
    Response<List<String>> allRolesOpt = privateApi.getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(username);
    // Only an exception marks failure. The payload is then read with get(), so a response lacking
    // both exception and payload makes that get() throw.
    if (allRolesOpt.exception().isPresent()) {
      LOG.info("Cannot get user roles and groups for user: {}", username);
      return Optional.absent();
    }
    // Flattening is lazy: the transformer, including site-wide role conversion, runs again on
    // every iteration of the returned sequence.
    Iterable<AccountGroup.UUID> roles = FluentIterable.from(allRolesOpt.payload().get()).transformAndConcat(transformer);
    return Optional.of(roles);
  }
}
