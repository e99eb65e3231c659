/*
 * Declares three Gerrit caches keyed by String, each filled on a miss by its own loader class,
 * with the public constants holding the cache names.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.TypeLiteral;

import java.util.List;

public class SoapCacheModule extends CacheModule {
    public static final String USER_ROLE = "teamforge_user_role";
    public static final String USER_GORUP_LIST_FOR_USER_CACHE = "teamforge_user_group_list_for_user";
    public static final String USER_GROUP_LIST_FOR_USER_ROLE_CACHE = "teaforge_user_group_list_for_user_role";
    @Override
    protected void configure() {
        // Holds an Optional list of strings per key, as produced by TeamForgeUserRoleLoader.
        cache(USER_ROLE, String.class, new TypeLiteral<Optional<List<String>>>() {}).loader(TeamForgeUserRoleLoader.class);
        // This cache and the next one share the same value type, but they are separate caches with
        // different loaders.
        cache(USER_GORUP_LIST_FOR_USER_CACHE, String.class, new TypeLiteral<Response<UserGroupSoapList>>() {}).loader(TeamForgeUserGroupListForUserLoader.class);
        cache(USER_GROUP_LIST_FOR_USER_ROLE_CACHE, String.class, new TypeLiteral<Response<UserGroupSoapList>>() {}).loader(TeamForgeUserGroupListForUserRoleLoader.class);
    }
}
