/*
 * Maps a user group id to the group's display name and keeps the result in a named Guava loading
 * cache. The cache is registered with Gerrit through MODULE. On a miss, the loader fetches the
 * group's data over SOAP and asks the reference data provider to turn it into a name. A group that
 * comes back without a payload is stored as an absent Optional. That miss then stays cached until
 * invalidate or invalidateAll removes it.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapDO;
import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache that stores user group names for user group ids.
 */
@Singleton
public class UserGroupDataNameCache {
    private static final Logger LOG = LoggerFactory
            .getLogger(UserGroupDataNameCache.class);
    private static final String CACHE_NAME = "user_group_data_name";

    static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(
            CACHE_NAME, String.class, new TypeLiteral<Optional<String>>() {
            }, UserGroupDataNameCacheLoader.class);

    @SuppressWarnings("rawtypes")
    private LoadingCache<String, Optional<String>> cache;

    @SuppressWarnings("rawtypes")
    @Inject
    UserGroupDataNameCache(
            @Named(UserGroupDataNameCache.CACHE_NAME) LoadingCache<String, Optional<String>> cache) {
        this.cache = cache;
    }

    public Optional<String> get(String groupId) {
        // Guava caches reject null keys, so a null id is answered here with a present placeholder
        // name instead of reaching the cache.
        if (groupId == null) {
            LOG.error("Got null groupId parameter, therefore returning '<null groupId>' as user group name");
            return Optional.of("<null groupId>");
        }
        // On a miss this runs load; if load throws, the exception comes back wrapped and
        // unchecked, nothing is cached, and the next call tries again.
        return cache.getUnchecked(groupId);
    }

    public void invalidate(String groupId) {
        cache.invalidate(groupId);
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

    /**
     * Cache loader of {@link UserGroupDataNameCache}s.
     */
    static class UserGroupDataNameCacheLoader extends
            CacheLoader<String, Optional<String>> {
        private final UserSoap userSoap;
        private final GroupReferenceDataProvider referenceDataProvider;

        @Inject
        UserGroupDataNameCacheLoader(UserSoap userSoap,
                GroupReferenceDataProvider referenceDataProvider) {
            this.userSoap = userSoap;
            this.referenceDataProvider = referenceDataProvider;
        }

        @Override
        public Optional<String> load(String key) throws Exception {
            Response<UserGroupSoapDO> response = userSoap
                    .getUserGroupData(key);
            if(response.payload().isPresent()) {
                String name = referenceDataProvider.getName(response.payload().get());
                return Optional.of(name);
            }
            // Guava cannot hold null values, so "no such group" is stored as Optional.absent.
            return Optional.absent();
        }
    }

}
