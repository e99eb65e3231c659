/*
 * Maps a username to the group UUIDs it gains by not being a restricted user: either the single
 * non-restricted-users UUID or an empty set. When the injected flag turns default access
 * permissions off, every user gets the empty set and the user cache is not read.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.annotations.TeamForgeSupportDefaultAccessPermission;
import com.galroto.gerrit.caches.UserDataCache;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Set;

@Singleton
public class UsernameToNonRestrictedConverter {
    /**
     * This one mutable set is returned to every matching caller, so a change made by one caller
     * would be seen by all of them.
     */
    final static private Set<AccountGroup.UUID> NON_RESTRICTED_USER_UUID = Sets
        .newHashSet(AccountGroupUtil.newNonRestrictedUsersUUID());

    private final UserDataCache userData;
    private final boolean supportDefaultAccessPermissions;

    @Inject
    UsernameToNonRestrictedConverter(final UserDataCache userData,
                                     @TeamForgeSupportDefaultAccessPermission final boolean supportDefaultAccessPermissions) {
        this.userData = userData;
        this.supportDefaultAccessPermissions = supportDefaultAccessPermissions;
    }

    public Set<AccountGroup.UUID> get(final String username) {
        if (!supportDefaultAccessPermissions) {
            return Collections.emptySet();
        }

        final Optional<UserSoapDO> userDo = userData.get(username);
        // A user missing from the cache is handled like a restricted user and gets no group.
        if (userDo.isPresent() && !userDo.get().getRestrictedUser()) {
            return NON_RESTRICTED_USER_UUID;
        }

        return Collections.emptySet();
    }
}
