/*
 * Keeps, per user name, the set of group UUIDs recorded for that user, backed by an injected Guava
 * loading cache whose timeout is fixed when the module is built. Every public method does nothing
 * when the credential-cache flag is false, and get then reports absent, so callers must fall back
 * to their own lookup.
 */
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

@Singleton
public class UserMembershipsCache {
    private static final String CACHE_NAME = "user_memberships";

    private final boolean isEnabled;
    private final LoadingCache<String, Set<AccountGroup.UUID>> cache;

    public static CacheModule module(final long credentialsCacheTimeout) {
        return GerritVisibleLoadingCacheHelper.module(
                CACHE_NAME, String.class, new TypeLiteral<Set<AccountGroup.UUID>>() {},
                UserMembershipCacheLoader.class, credentialsCacheTimeout);
    }

    @Inject
    public UserMembershipsCache(
            @Named(CACHE_NAME) LoadingCache<String, Set<AccountGroup.UUID>> cache,
            @CredentialCache boolean isEnabled) {
        this.cache = cache;
        this.isEnabled = isEnabled;
    }

    /**
     * Merges rather than replaces: getUnchecked creates an empty set through the loader when the
     * user has none, then adds to it, so put(u, {g1}) followed by put(u, {g2}) leaves {g1, g2}.
     */
    public void put(String username, Collection<AccountGroup.UUID> memberships) {
        if (isEnabled) {
            cache.getUnchecked(username).addAll(memberships);
        }
    }

    /**
     * Uses getIfPresent so a lookup never creates an entry; a user never put, or evicted, gives
     * absent rather than an empty set.
     */
    public Optional<Set<AccountGroup.UUID>> get(String username) {
        if (isEnabled) {
            return Optional.fromNullable(cache.getIfPresent(username));
        }
        return Optional.absent();
    }

    public void invalidate(String username) {
        if (isEnabled) {
            cache.invalidate(username);
        }
    }

    public void invalidateAll() {
        if (isEnabled) {
            cache.invalidateAll();
        }
    }

    public static class UserMembershipCacheLoader
            extends CacheLoader<String, Set<AccountGroup.UUID>> {

        /**
         * Each new entry starts empty and synchronized, because put adds to the cached set in
         * place while other threads may read it.
         */
        @Override
        public Set<AccountGroup.UUID> load(String key) throws Exception {
            return Collections
                    .synchronizedSet(Sets.<AccountGroup.UUID> newHashSet());
        }
    }
}
