package com.galroto.gerrit.backends;

import com.galroto.gerrit.caches.UserGroupDataNameCache;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Obtains TeamForge UserGroup names.
 */
@Singleton
public class TeamForgeGroupDescription {

    private final UserGroupDataNameCache userGroupDataCache;

    /**
     * Construct an instance of this class.
     *
     * @param userGroupDataCache the cache of TeamForge user group names
     */
    @Inject
    TeamForgeGroupDescription(UserGroupDataNameCache userGroupDataCache) {
        this.userGroupDataCache = userGroupDataCache;
    }

    /**
     * Obtain the description of the {@link com.google.gerrit.reviewdb.client.AccountGroup.UUID}
     * represented by {@code groupId}, or an empty string if the name could not be
     * obtained.
     *
     * @param groupId the id of the {@link com.google.gerrit.reviewdb.client.AccountGroup}
     * whose description you are trying to obtain
     * @return the group description
     */
    public String get(String groupId) {
        // The cache is keyed by the group ID string exactly as given; nothing is normalised here.
        Optional<String> userGroupName = userGroupDataCache.get(groupId);
        // Absent becomes the empty string, never null, so callers cannot tell an unknown group
        // from a group whose name is empty.
        return userGroupName.or("");
    }
}
