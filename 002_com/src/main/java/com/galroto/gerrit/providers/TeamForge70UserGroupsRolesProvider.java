/*
 * Fetches a user's TeamForge group and role names in a single private-API call and maps each name
 * to a Gerrit group UUID. Names that AccountGroupUtil recognises as project roles use the role
 * mapping, and all other names use the user-group mapping. An inactive user is rejected first, and
 * only a response that carries an exception makes the result absent.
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

    private final static Logger LOG = LoggerFactory.getLogger(
            TeamForge70UserGroupsRolesProvider.class);

    /**
     * Project-role names are checked first, and anything else is treated as a user-group name. For
     * example, a name for which isProjectRole is false always takes the user-group branch.
     */
    private static final Function<String, AccountGroup.UUID> USERGROUP_ROLE_TO_ACCOUNT_GROUP_UUID = new Function<String, AccountGroup.UUID>() {
        @Nullable
        @Override
        public AccountGroup.UUID apply(String input) {
            if (AccountGroupUtil.isProjectRole(input)) {
                return AccountGroupUtil.ROLE_NAME_TO_ACCOUNT_GROUP_UUID.apply(input);
            }
            return AccountGroupUtil.USERGROUP_NAME_TO_ACCOUNT_GROUP_UUID.apply(input);
        }
    };

    private final PrivateApi privateApi;

    @Inject
    TeamForge70UserGroupsRolesProvider(PrivateApi privateApi,
                                       UserDataCache userDataCache) {
        super(userDataCache);
        this.privateApi = privateApi;
    }

    @Override
    public Optional<Iterable<AccountGroup.UUID>> get(String username) {
        throwExceptionWhenUserIsInactive(username);
        final Response<List<String>> userGroupsRoles = privateApi.getUserAllRoleAndGroupList(username);
        // Only an exception yields absent, and it is checked before the payload, so a response
        // carrying both is still treated as a failure.
        if (userGroupsRoles.exception().isPresent()) {
            LOG.info("Cannot get user roles and groups for user: {}", username);
            return Optional.absent();
        }
        if (userGroupsRoles.payload().isPresent()) {
            // This is a lazy view: the mapping runs on each iteration, and duplicate names give
            // duplicate UUIDs.
            Iterable<AccountGroup.UUID> memberships =
                    Iterables.transform(userGroupsRoles.payload().get(), USERGROUP_ROLE_TO_ACCOUNT_GROUP_UUID);
            return Optional.of(memberships);
        }
        // When there is no exception and no payload, the result is a present empty set. Callers
        // therefore see "no memberships" rather than "unknown".
        return Optional.of(Collections.<AccountGroup.UUID> emptySet());
    }

}
