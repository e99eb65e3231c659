/*
 * Keeps, per user group id, a mutable set of Gerrit group UUIDs. A miss creates an empty
 * synchronized set, and get returns that same set, so callers fill it in place. An optional
 * exception wrapper lives next to the cache; it is written by setException and read by
 * exception().
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Collections;
import java.util.Set;

/**
 * Cache which stores mappings from user group ids to user groups in the form of
 * user group UUIDs.
 */
class UserGroupMappingCache {
    private static final String CACHE_NAME = "user_group_mapping";
    static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(
            CACHE_NAME, String.class,
            new TypeLiteral<Set<AccountGroup.UUID>>() {
            }, UserGroupMappingCacheLoader.class);

    /**
     * Starts absent, so exception() reports absent until setException is called.
     */
    private Optional<ExceptionWrapper> exception = Optional.absent();

    private final LoadingCache<String, Set<AccountGroup.UUID>> cache;

    @Inject
    UserGroupMappingCache(
            @Named(UserGroupMappingCache.CACHE_NAME) LoadingCache<String, Set<AccountGroup.UUID>> cache) {
        this.cache = cache;
    }

    /**
     * Returns the live cached set rather than a copy, so additions made through it are seen by
     * later gets of the same id while the entry stays cached.
     */
    Set<AccountGroup.UUID> get(final String userGroupId) {
        return cache.getUnchecked(userGroupId);
    }

    Optional<ExceptionWrapper> exception() {
        return this.exception;
    }

    public void setException(Optional<ExceptionWrapper> exception) {
        this.exception = exception;
    }

    /**
     * Loader for {@link UserGroupMappingCache}s
     */
    static class UserGroupMappingCacheLoader extends
            CacheLoader<String, Set<AccountGroup.UUID>> {
        @Override
        public Set<AccountGroup.UUID> load(String key) throws Exception {
            // The set is wrapped as synchronized because one instance can be handed to several
            // callers who add to it; iterating it still needs a lock on the set.
            return Collections.synchronizedSet(Sets
                    .<AccountGroup.UUID> newHashSet());
        }
    }

}
