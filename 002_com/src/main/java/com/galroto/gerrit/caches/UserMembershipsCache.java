package com.galroto.gerrit.caches;

import com.galroto.gerrit.annotations.CredentialCache;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.inject.Singleton;

/**
 * Cache which stores user memberships. Keys are usernames and values are user
 * group memberships in the form of user group UUIDs.
 */
@Singleton
public class UserMembershipsCache {
    private final static String CACHE_NAME = "user_memberships";
    /**
     * When false, put, invalidate and invalidateAll do nothing, and get always returns absent.
     */
    private final boolean isEnabled;

    public static CacheModule module(long credentialsCacheTimeout) {
        return GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class,
                new TypeLiteral<Set<AccountGroup.UUID>>() {
                }, UserMembershipCacheLoader.class, credentialsCacheTimeout);
    }

    private final LoadingCache<String, Set<AccountGroup.UUID>> cache;

    @Inject
    public UserMembershipsCache(
            @Named(CACHE_NAME) final LoadingCache<String, Set<AccountGroup.UUID>> cache,
            @CredentialCache final boolean isEnabled) {
        this.cache = cache;
        this.isEnabled = isEnabled;
    }

    /**
     * Add new memberships to the user with username.
     * 
     * @param username
     *            that identifies the user to which to add new memberships.
     * @param membership
     *            to be added to the user with username.
     */
    public void put(String username, Collection<AccountGroup.UUID> membership) {
        if (isEnabled) {
            // On a user's first put, the loader creates an empty set that is then filled in place.
            // Later puts add to the same set, and a duplicate UUID is stored only once.
            cache.getUnchecked(username).addAll(membership);
        }
    }

    /**
     * Get the memberships that the user with username has.
     * 
     * @param username
     *            that identifies the user from which to get the memberships.
     * @return all memberships from the user with username.
     */
    public Optional<Set<AccountGroup.UUID>> get(String username) {
        if (isEnabled) {
            // getIfPresent does not load, so a user who was never put gives absent rather than an
            // empty set. This keeps "unknown" apart from "no memberships".
            return Optional.fromNullable(cache.getIfPresent(username));
        } else {
            return Optional.absent();
        }
    }

    /**
     * Invalidate an entry for the user with username.
     * 
     * @param username
     *            to be invalidated.
     */
    public void invalidate(String username) {
        if (isEnabled) {
            cache.invalidate(username);
        }
    }

    /**
     * Invalidate all entries in this cache.
     */
    public void invalidateAll() {
        if (isEnabled) {
            cache.invalidateAll();
        }
    }

    /**
     * Cache loader of {@link UserMembershipsCache}s.
     */
    public static class UserMembershipCacheLoader extends
            CacheLoader<String, Set<AccountGroup.UUID>> {
        @Override
        public Set<AccountGroup.UUID> load(final String key) throws Exception {
            // Synchronized because put adds to this set in place, possibly from several threads.
            return Collections.synchronizedSet(Sets
                    .<AccountGroup.UUID> newHashSet());
        }
    }

}
