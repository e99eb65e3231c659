/*
 * Maps a role string to a list of TeamForge user group ids. The role id is first extracted from
 * the input, then the group list is loaded from a loading cache keyed by that id. Each returned
 * row is converted to an id by the transformer. Absent is returned when no role id can be
 * extracted or when the cached response has no payload.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.transformers.UserGroupToIdTransformer;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Singleton;

@Singleton
public class UserGroupIdsForRoleProvider {
    private final RoleIdExtractor roleIdExtractor;
    private final UserGroupToIdTransformer userGroupToIdTransformer;
    private final LoadingCache<String, Response<UserGroupSoapList>> userGroupListForRoleCache;

    @Inject
    UserGroupIdsForRoleProvider(RoleIdExtractor roleIdExtractor,
                                UserGroupToIdTransformer userGroupToIdTransformer,
                                @Named("teaforge_user_group_list_for_user_role") LoadingCache<String, Response<UserGroupSoapList>> userGroupListCache) {
        this.roleIdExtractor = roleIdExtractor;
        this.userGroupToIdTransformer = userGroupToIdTransformer;
        this.userGroupListForRoleCache = userGroupListCache;
    }

    /**
     * Cache loader failures reach the caller as ExecutionException.
     */
    public Optional<List<String>> get(final String roleIdStr) throws ExecutionException {
        final String roleId = roleIdExtractor.extract(roleIdStr);
        // A null or empty extracted id returns before the cache is touched, so nothing is ever
        // loaded under an empty key.
        if (Strings.isNullOrEmpty(roleId)) {
            return Optional.absent();
        }

        // The cache loads the entry on a miss; later calls for the same role id reuse the stored
        // Response.
        final Optional<UserGroupSoapList> userGroups = userGroupListForRoleCache.get(roleId).payload();
        if (userGroups.isPresent()) {
            // The rows are copied into a new list before wrapping. Unlike the per-user provider,
            // an empty row list here still yields a present empty list.
            List<UserGroupSoapRow> userGroupData = Lists.newArrayList(userGroups.get().getDataRows());
            // Lists.transform returns a lazy view, so the transformer runs again each time an
            // element is read.
            return Optional.of(Lists.transform(userGroupData, userGroupToIdTransformer));
        }

        return Optional.absent();
    }
}
