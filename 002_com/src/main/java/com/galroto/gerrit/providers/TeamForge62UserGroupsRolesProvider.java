/*
 * Computes a user's Gerrit group UUIDs from two TeamForge requests: a SOAP call for the user's
 * groups and a private-API call for the user's role names. The results are concatenated. An
 * inactive user is rejected by the base-class check before either request is made. If either
 * request returns no payload, the whole result is absent, not partial.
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

/**
 * GroupIDs and role names mapped to UUID, used internally by Gerrit.
 * See {@link com.galroto.gerrit.AccountGroupUtil}
 */
@Singleton
public class TeamForge62UserGroupsRolesProvider extends AbstractTeamForgeUserGroupsRolesProvider {

    private final static Logger LOG = LoggerFactory.getLogger(
            TeamForge62UserGroupsRolesProvider.class);

    private final UserSoap soap;
    private final PrivateApi privateApi;
    private final UserGroupMappingCacheProvider userGroupMappingCache;

    @Inject
    TeamForge62UserGroupsRolesProvider(UserSoap soap,
                                       PrivateApi privateApi,
                                       UserGroupMappingCacheProvider userGroupMappingCache,
                                       UserDataCache userDataCache) {
        super(userDataCache);
        this.soap = soap;
        this.privateApi = privateApi;
        this.userGroupMappingCache = userGroupMappingCache;
    }

    @Override
    public Optional<Iterable<AccountGroup.UUID>> get(String username) {
        throwExceptionWhenUserIsInactive(username);
        Optional<Iterable<AccountGroup.UUID>> groupIds = getUserGroups(username);
        // When the groups cannot be fetched, the roles request is never made.
        if (!groupIds.isPresent()) {
            return Optional.absent();
        }

        Optional<Iterable<AccountGroup.UUID>> userRoles = getUserRoles(username);
        if (!userRoles.isPresent()) {
            return Optional.absent();
        }
        // The concatenation is a lazy view. Groups are deduplicated among themselves, but roles
        // are not deduplicated against them, so a UUID found in both appears twice.
        final Iterable<AccountGroup.UUID> groupsAndRoles = Iterables.concat(groupIds.get(), userRoles.get());
        return Optional.of(groupsAndRoles);
    }

    private Optional<Iterable<AccountGroup.UUID>> getUserGroups(String username) {
        final Response<UserGroupSoapList> soapResp = soap.getUserGroupListForUser(username);
        if (!soapResp.payload().isPresent()) {
            LOG.info("Cannot get user groups for user: {}", username);
            return Optional.absent();
        }

        // The HashSet collapses duplicates. This happens when several groups map to the same UUID,
        // or when a mapped UUID equals the one generated for its row.
        Set<AccountGroup.UUID> userGroups = Sets.newHashSet();
        for (UserGroupSoapRow userGroup : soapResp.payload().get().getDataRows()) {
            // Each TeamForge group id can map to zero or more Gerrit UUIDs through the mapping
            // cache. The UUID derived from the row is always added as well.
            userGroups.addAll(userGroupMappingCache.get(userGroup.getId()));
            // plus UUID generated from TF id
            userGroups.add(AccountGroupUtil.newUUID(userGroup));
        }
        // The cast widens Set to Iterable. Without it, Optional.of would infer
        // Optional<Set<UUID>>, which is not assignable to the return type.
        return Optional.of((Iterable<AccountGroup.UUID>) userGroups);
    }

    private Optional<Iterable<AccountGroup.UUID>> getUserRoles(String username) {
        Response<List<String>> userRoles = privateApi.getUserRoleList(username);
        if (!userRoles.payload().isPresent()) {
            LOG.info("Cannot get user roles for user: {}", username);
            return Optional.absent();
        }
        // The transform is lazy, so the role-name mapping runs again each time the result is
        // iterated.
        final Iterable<AccountGroup.UUID> roles = Iterables.transform(userRoles.payload().get(),
                AccountGroupUtil.ROLE_NAME_TO_ACCOUNT_GROUP_UUID);
        return Optional.of(roles);
    }

}
