/*
 * Builds a Gerrit GroupMembership for a username from a set of group UUIDs. The set is read from
 * UserMembershipsCache when present and otherwise computed by the version-specific
 * TeamForgeGroupMembershipProvider.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.caches.UserMembershipsCache;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.account.GroupMembership;
import com.google.gerrit.server.account.ListGroupMembership;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;

@Singleton
/**
 * TF implementation of getMembership for a user.
 * Uses {@link TeamForgeGroupMembershipProvider} implementations to obtain memberships, and the {@link UserMembershipsCache} is used to avoid unnecessary lookups
 *
 */
public class TeamForgeGroupMembership {

    private final UserMembershipsCache cache;
    private final TeamForgeGroupMembershipProvider provider;

    @Inject
    TeamForgeGroupMembership(UserMembershipsCache cache, TeamForgeGroupMembershipProvider provider) {
        this.cache = cache;
        this.provider = provider;
    }

    /**
     * A cache hit skips the provider entirely, so memberships stay as cached until the cache entry
     * changes.
     */
    public GroupMembership get(String username) {
        Optional<Set<AccountGroup.UUID>> cachedRoles = cache.get(username);

        if (cachedRoles.isPresent()) {
            return new ListGroupMembership(cachedRoles.get());
        }

        Set<AccountGroup.UUID> result = provider.get(username);

        // Empty results are not cached, so a user with no groups triggers a provider lookup on
        // every call.
        if (!result.isEmpty())
            cache.put(username, result);

        return new ListGroupMembership(result);
    }

}
