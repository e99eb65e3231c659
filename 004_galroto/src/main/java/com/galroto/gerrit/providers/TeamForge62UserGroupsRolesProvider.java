/*
 * Resolves the Gerrit group UUIDs for a user by joining two remote lookups: user-group rows from
 * the SOAP service and role names from the private API. get runs the inherited inactive-user check
 * first, then groups, then roles. If either lookup has no payload, the whole answer is absent
 * rather than partial. Each group row adds both the UUIDs mapped to its id in the mapping cache
 * and a UUID built from the row itself.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.gerrit.caches.UserGroupMappingCacheProvider;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForge62UserGroupsRolesProvider extends AbstractTeamForgeUserGroupsRolesProvider {
  private static final Logger LOG = LoggerFactory.getLogger(TeamForge62UserGroupsRolesProvider.class);
  private final UserSoap soap;
  private final PrivateApi privateApi;
  private final UserGroupMappingCacheProvider userGroupMappingCache;

  @Inject
  TeamForge62UserGroupsRolesProvider(UserSoap soap, PrivateApi privateApi, UserGroupMappingCacheProvider userGroupMappingCache, UserDataCache userDataCache) {
    super(userDataCache);
    this.soap = soap;
    this.privateApi = privateApi;
    this.userGroupMappingCache = userGroupMappingCache;
  }

  @Override
  public Optional<Iterable<AccountGroup.UUID>> get(String username) {
    // This check runs before either remote call, so an inactive user costs no SOAP or private-API
    // traffic.
    throwExceptionWhenUserIsInactive(username);
    Optional<Iterable<AccountGroup.UUID>> groupIds = getUserGroups(username);
    if (!groupIds.isPresent()) {
      return Optional.absent();
    }

    // Roles are requested only after groups succeed, so a group failure skips the role call
    // entirely.
    Optional<Iterable<AccountGroup.UUID>> userRoles = getUserRoles(username);
    if (!userRoles.isPresent()) {
      return Optional.absent();
    }

    // The concatenation is a lazy view and is not deduplicated, so a UUID present in both groups
    // and roles appears twice when iterated.
    Iterable<AccountGroup.UUID> groupsAndRoles = Iterables.concat(groupIds.get(), userRoles.get());
    return Optional.of(groupsAndRoles);
  }

  private Optional<Iterable<AccountGroup.UUID>> getUserGroups(String username) {
    Response<UserGroupSoapList> soapResp = soap.getUserGroupListForUser(username);

    if (!soapResp.payload().isPresent()) {
      LOG.info("Cannot get user groups for user: {}", username);
      return Optional.absent();
    }
    // A set collapses duplicates, for example when a mapped UUID from the cache equals the UUID
    // built from the row.
    Set<AccountGroup.UUID> userGroups = Sets.newHashSet();
    for (UserGroupSoapRow userGroup : soapResp.payload().get().getDataRows()) {
      // Each row contributes the UUIDs mapped to its id in the cache, which may be zero or many,
      // plus one UUID built from the row.
      userGroups.addAll(userGroupMappingCache.get(userGroup.getId()));
      userGroups.add(AccountGroupUtil.newUUID(userGroup));
    }
    return Optional.of(userGroups);
  }

  private Optional<Iterable<AccountGroup.UUID>> getUserRoles(String username) {
    Response<List<String>> userRoles = privateApi.getUserRoleList(username);

    if (!userRoles.payload().isPresent()) {
      LOG.info("Cannot get user roles for user: {}", username);
      return Optional.absent();
    }

    // The transform is lazy, so role names are converted each time the caller iterates, not here.
    Iterable<AccountGroup.UUID> roles = Iterables.transform(userRoles.payload().get(), AccountGroupUtil.ROLE_NAME_TO_ACCOUNT_GROUP_UUID);
    return Optional.of(roles);
  }
}
