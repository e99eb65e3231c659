/*
 * Takes a group name as it arrived in a request, decodes it, and finds the group whose full name
 * matches exactly in the list from the all-user-groups provider. The user groups cache is cleared
 * before that list is fetched. When a row is found, its id is the key removed from both the role
 * cluster cache and the group data name cache. When any step yields nothing, the run logs and
 * stops without touching those two caches.
 */
package com.galroto.gerrit.services;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.caches.RoleClusterCache;
import com.galroto.gerrit.caches.UserGroupDataNameCache;
import com.galroto.gerrit.caches.UserGroupsCache;
import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.providers.TeamForgeAllUserGroupsProvider;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gerrit.common.Nullable;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refresh cached data per user group.
 * 
 */
public class UserGroupRefresher extends SyncService {

    private static final Logger LOG = LoggerFactory
            .getLogger(UserGroupRefresher.class);

    private final RoleClusterCache roleClusterCache;
    private final UserGroupDataNameCache userGroupDataNameCache;
    private final UserGroupsCache userGroupsCache;

    private final TeamForgeAllUserGroupsProvider allUserGroupsProvider;
    /**
     * Still encoded as received; decodeGroupName turns it into the full name that is compared
     * against each row.
     */
    private final String groupName;

    @Inject
    UserGroupRefresher(RoleClusterCache roleClusterCache,
            UserGroupDataNameCache userGroupDataNameCache,
            UserGroupsCache userGroupsCache,
            TeamForgeAllUserGroupsProvider allUserGroupsProvider,
            @Assisted String groupName) {
        this.roleClusterCache = roleClusterCache;
        this.userGroupDataNameCache = userGroupDataNameCache;
        this.userGroupsCache = userGroupsCache;

        this.allUserGroupsProvider = allUserGroupsProvider;
        this.groupName = groupName;
    }

    @Override
    protected void doRun() throws Exception {
        Optional<String> groupId = getGroupId(groupName);
        if (!groupId.isPresent()) {
            LOG.info("Could not retrieve group id from parameter {}", groupName);
            return;
        }
        LOG.info("Refreshing group {}", groupId.get());
        // clear cache rows for group
        roleClusterCache.invalidate(groupId.get());
        userGroupDataNameCache.invalidate(groupId.get());
        LOG.info("Refreshing group {} ... DONE", groupId.get());
    }

    private Optional<String> getGroupId(String groupName) {
        // Null or empty input returns absent before any cache is cleared or any group list is
        // fetched.
        if (Strings.isNullOrEmpty(groupName)) {
            return Optional.absent();
        }

        final String decodedGroupName = decodeGroupName(groupName);
        if (Strings.isNullOrEmpty(decodedGroupName)) {
            return Optional.absent();
        }

        // Runs only after the name decodes to a non-empty string, and before the provider call; a
        // name that matches no group still leaves this cache cleared.
        userGroupsCache.invalidateAll();
        final Iterable<UserGroupSoapRow> userGroups = allUserGroupsProvider
                .get();

        // Null rows are skipped and the comparison is exact and case sensitive, so "Dev Team" does
        // not match "dev team"; with duplicate full names the first row in iteration order wins.
        final Optional<UserGroupSoapRow> groupData = Iterables.tryFind(
                userGroups, new Predicate<UserGroupSoapRow>() {
                    @Override
                    public boolean apply(@Nullable UserGroupSoapRow input) {
                        return input != null
                                && decodedGroupName.equals(input.getFullName());
                    }
                });

        if (!groupData.isPresent()) {
            LOG.info("Group with given name {} was not found", groupName);
            return Optional.absent();
        }

        return Optional.of(groupData.get().getId());
    }

    /**
     * This uses form decoding with UTF-8, so 'dev+team' and 'dev%20team' both become 'dev team'.
     * It returns null when the charset is unsupported or the name holds a malformed escape, and
     * the caller treats that as no group.
     */
    private String decodeGroupName(String groupName) {
        try {
            return URLDecoder.decode(groupName,
                    StandardCharsets.UTF_8.displayName());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            LOG.error("Decoding group name {} failed", groupName, e);
            return null;
        }
    }

    interface Factory extends SyncService.Factory<UserGroupRefresher> {
    }
}
