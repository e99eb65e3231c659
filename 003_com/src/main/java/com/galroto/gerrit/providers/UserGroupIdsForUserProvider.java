/*
 * Maps a username to the ids of the TeamForge user groups it belongs to. The lookup goes through a
 * named loading cache of responses, and each row is converted with the shared transformer. Absent
 * means either no payload or no rows.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.transformers.UserGroupToIdTransformer;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Singleton;

@Singleton
public class UserGroupIdsForUserProvider {
    private final UserGroupToIdTransformer userGroupToIdTransformer;
    private final LoadingCache<String, Response<UserGroupSoapList>> userGroupListCache;

    @Inject
    UserGroupIdsForUserProvider(UserGroupToIdTransformer userGroupToIdTransformer,
                                @Named("teamforge_user_group_list_for_user") LoadingCache<String, Response<UserGroupSoapList>> userGroupListCache) {
        this.userGroupListCache = userGroupListCache;
        this.userGroupToIdTransformer = userGroupToIdTransformer;
    }

    /**
     * The username is used as the cache key directly. Loader failures surface as
     * ExecutionException.
     */
    public Optional<List<String>> get(final String username) throws ExecutionException {
        final Optional<UserGroupSoapList> userGroups = userGroupListCache.get(username).payload();
        if (userGroups.isPresent()) {
            final List<UserGroupSoapRow> userGroupData = Lists.newArrayList(userGroups.get().getDataRows());
            // An empty row list becomes absent instead of a present empty list, so callers never
            // receive an empty list from this method.
            if (!userGroupData.isEmpty()) {
                // Lazy view: the transformer is applied on each element access, not once.
                return Optional.of(Lists.transform(userGroupData, userGroupToIdTransformer));
            }
        }

        return Optional.absent();
    }
}
