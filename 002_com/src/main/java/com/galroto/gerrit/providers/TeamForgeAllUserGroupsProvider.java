/*
 * Returns the user group rows held in the user groups cache, with Responses.getPayloads unwrapping
 * the cached responses into their payload rows.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.caches.UserGroupsCache;
import com.galroto.gerrit.teamforge.Responses;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/** Extracts {@link UserGroupSoapRow} instances from cached TeamForge responses. */
@Singleton
public class TeamForgeAllUserGroupsProvider {

    private final UserGroupsCache cache;

    @Inject
    TeamForgeAllUserGroupsProvider(UserGroupsCache cache) {
        this.cache = cache;
    }

    public Iterable<UserGroupSoapRow> get() {
        // Every call reads all cache entries again, and nothing is kept in this class.
        return Responses.getPayloads(cache.getAll());
    }
}
