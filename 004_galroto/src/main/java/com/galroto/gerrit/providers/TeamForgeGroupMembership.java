/*
 * Returns a user's Gerrit group membership, served from the membership cache when present and
 * otherwise computed by the membership provider, then stored in the cache when non-empty.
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

/**
 * Provides memberships based on user groups and roles in TeamForge
 */
@Singleton
public class TeamForgeGroupMembership {
  
  private final UserMembershipsCache cache;
  private final TeamForgeGroupMembershipProvider provider;

  @Inject
  TeamForgeGroupMembership(UserMembershipsCache cache, TeamForgeGroupMembershipProvider provider) {
    this.cache = cache;
    this.provider = provider;
  }

  public GroupMembership get(String username) {
    Optional<Set<AccountGroup.UUID>> cachedRoles = cache.get(username);
    if (cachedRoles.isPresent()) {
      return new ListGroupMembership(cachedRoles.get());
    }
    // Skipping empty sets means a lookup that failed or found nothing is retried on every call
    // instead of being pinned in the cache.
    Set<AccountGroup.UUID> result = provider.get(username);
    // empty results are not cached
    if (!result.isEmpty()) {
      cache.put(username, result);
    }
    return new ListGroupMembership(result);
  } 
}
