/*
 * Maps a user's TeamForge memberships, including site-wide and parent-project roles, to Gerrit
 * group UUIDs. The Transformer turns each returned name into a set of UUIDs. Raw site-wide roles
 * go through RawSiteWideRoleToGerritGroup using the role id extracted from the name, while project
 * roles and other names each become a single UUID. get rejects inactive users, makes one
 * private-API call, and returns absent only when that response carries an exception.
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

    private final static Logger LOG = LoggerFactory.getLogger(
            TeamForge80UserGroupsRolesProvider.class);

    /**
     * Built by injection so that its RawSiteWideRoleToGerritGroup converter comes from the
     * injector.
     */
    static class Transformer implements Function<String, Iterable<AccountGroup.UUID>> {

        private final RawSiteWideRoleToGerritGroup rawSiteWideRoleToGerritGroup;

        @Inject
        Transformer(RawSiteWideRoleToGerritGroup rawSiteWideRoleToGerritGroup) {
            this.rawSiteWideRoleToGerritGroup = rawSiteWideRoleToGerritGroup;
        }

        @Override
        public Iterable<AccountGroup.UUID> apply(String input) {
            // The raw site-wide check comes first, so a name that would also pass isProjectRole is
            // treated as site-wide.
            if (AccountGroupUtil.isRawSiteWideRole(input)) {
                final Optional<String> roleId = AccountGroupUtil.extractRoleIdFromRaw(input);
                // When no role id can be extracted, the entry yields an empty set instead of an
                // error, so one malformed entry does not drop the user's other memberships.
                if (roleId.isPresent()) {
                    return rawSiteWideRoleToGerritGroup.apply(roleId.get());
                } else {
                    // ignore invalid named role
                    return Collections.emptySet();
                }
            } else if (AccountGroupUtil.isProjectRole(input)) {
                // A project role or group name always gives exactly one UUID, wrapped in a
                // one-element set so that all branches return the same shape.
                return Sets.newHashSet(AccountGroupUtil.ROLE_NAME_TO_ACCOUNT_GROUP_UUID.apply(input));
            } else {
                return Sets.newHashSet(AccountGroupUtil.USERGROUP_NAME_TO_ACCOUNT_GROUP_UUID.apply(input));
            }
        }

    }

    private final PrivateApi privateApi;
    private final Transformer transformer;

    @Inject
    TeamForge80UserGroupsRolesProvider(PrivateApi privateApi,
                                       Transformer transformer,
                                       UserDataCache userDataCache) {
        super(userDataCache);
        this.privateApi = privateApi;
        this.transformer = transformer;
    }

    @Override
    public Optional<Iterable<AccountGroup.UUID>> get(String username) {
        throwExceptionWhenUserIsInactive(username);
        final Response<List<String>> allRolesOpt = privateApi.getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(username);
        // The exception is checked first, so a response carrying both an exception and a payload
        // is still treated as a failure.
        if (allRolesOpt.exception().isPresent()) {
            LOG.info("Cannot get user roles and groups for user: {}", username);
            return Optional.absent();
        }
        // Each entry's results are flattened into one lazy sequence. Duplicates across entries are
        // kept, and the transformer runs again on each iteration. A response with neither exception
        // nor payload gives no memberships, as in the 7.0 provider.
        final Iterable<AccountGroup.UUID> roles = FluentIterable.from(allRolesOpt.payload().or(Collections.<String> emptyList())).transformAndConcat(transformer);
        return Optional.of(roles);
    }

}
