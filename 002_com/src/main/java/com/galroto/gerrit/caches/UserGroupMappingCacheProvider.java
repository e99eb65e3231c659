package com.galroto.gerrit.caches;

import com.google.common.collect.ImmutableSet;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provider for {@link UserGroupMappingCache}s.
 * 
 * Note: This class also allows the contained user group mapping cache to be
 * replaced atomically.
 */
@Singleton
public class UserGroupMappingCacheProvider {
    private final AtomicReference<UserGroupMappingCache> cacheReference;

    @Inject
    UserGroupMappingCacheProvider(
            final UserGroupMappingCache initialUserGroupMappingCache) {
        this.cacheReference = new AtomicReference<UserGroupMappingCache>(
                initialUserGroupMappingCache);
    }

    /**
     * Get an immutable representation of user group mappings for a particular
     * user group id.
     * 
     * @param userGroupId
     *            id for a user group.
     * @return immutable representation of user group membership for a
     *         particular user group id.
     */
    public Set<AccountGroup.UUID> get(final String userGroupId) {
        // The cache reference is read once. Copying the live set means callers can neither modify
        // the cached set nor see later additions to it.
        return ImmutableSet.copyOf(cacheReference.get().get(userGroupId));
    }

    /**
     * Get the contained {@link UserGroupMappingCache}
     * 
     * @return the contained {@link UserGroupMappingCache}.
     */
    UserGroupMappingCache getCache() {
        return cacheReference.get();
    }

    /**
     * A caller that already got the old cache from getCache keeps using it. Calls made after the
     * swap see the new one.
     */
    void swap(final UserGroupMappingCache updatedCache) {
        this.cacheReference.set(updatedCache);
    }
}
