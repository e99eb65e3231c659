/*
 * Caches single user group rows keyed by group id. It builds on the list-response base class. The
 * loader's getter fetches the complete user group list over SOAP with no key. Two functions tell
 * the base loader how to take the row array out of that list and the id out of each row. The
 * loader is also given a provider for this same named cache.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Function;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

/**
 * Cache which caches user groups.
 */
@Singleton
public class UserGroupsCache extends
        AbstractListResponseCache<UserGroupSoapRow> {
    private static final String CACHE_NAME = "user_groups";

    /**
     * Each cached value is a Response around one UserGroupSoapRow, not around the whole list.
     */
    static final Module MODULE = GerritVisibleLoadingCacheHelper.module(
            CACHE_NAME, String.class,
            new TypeLiteral<Response<UserGroupSoapRow>>() {
            }, UserGroupSoapListLoader.class);

    @Inject
    UserGroupsCache(
            @Named(UserGroupsCache.CACHE_NAME) LoadingCache<String, Response<UserGroupSoapRow>> cache) {
        super(UserGroupsCache.class, cache);
    }

    /**
     * Cache loader for {@link UserGroupSoapRow}s.
     */
    private static class UserGroupSoapListLoader
            extends
            AbstractListResponseCache.Loader<UserGroupSoapRow, UserGroupSoapList> {
        private static class UserGroupSoapListGetter implements
                AbstractListResponseCache.Loader.Getter<UserGroupSoapList> {
            private final UserSoap userSoap;

            @Inject
            UserGroupSoapListGetter(UserSoap userSoap) {
                this.userSoap = userSoap;
            }

            @Override
            public Response<UserGroupSoapList> get() {
                // Takes no key: every call asks for the full user group list, whichever group id
                // triggered the load.
                return userSoap.getUserGroupList();
            }
        }

        @Inject
        UserGroupSoapListLoader(
                UserGroupSoapListGetter listGetter,
                @Named(UserGroupsCache.CACHE_NAME) Provider<LoadingCache<String, Response<UserGroupSoapRow>>> cacheProvider) {
            super(listGetter, new Function<UserGroupSoapList, UserGroupSoapRow[]>() {

                @Override
                public UserGroupSoapRow[] apply(UserGroupSoapList list) {
                    // Hands the base loader the list's raw row array.
                    return list.getDataRows();
                }

            }, new Function<UserGroupSoapRow, String>() {

                @Override
                public String apply(UserGroupSoapRow group) {
                    // Each row's id becomes its cache key, matching the String key type bound in
                    // MODULE.
                    return group.getId();
                }

            }, cacheProvider);
        }
    }
}
