/*
 * Refreshes cached data for one user group given by its URL-encoded full name. The name is
 * decoded, and the full group list is read from the provider after the group cache is cleared. The
 * first group whose full name matches exactly supplies the id, which is then invalidated in the
 * role cluster cache and the group name cache. A null, empty, undecodable or unknown name ends the
 * run with a log line and no invalidation.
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

public class UserGroupRefresher extends SyncService {

  private static final Logger LOG = LoggerFactory
      .getLogger(UserGroupRefresher.class);

  private final RoleClusterCache roleClusterCache;
  private final UserGroupDataNameCache userGroupDataNameCache;
  private final UserGroupsCache userGroupsCache;
  private final TeamForgeAllUserGroupsProvider allUserGroupsProvider;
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
    roleClusterCache.invalidate(groupId.get());
    userGroupDataNameCache.invalidate(groupId.get());
    LOG.info("Refreshing group {} ... DONE", groupId.get());
  }

  private Optional<String> getGroupId(final String groupName) {
    // This check comes before decoding, since URLDecoder throws on a null input.
    if (Strings.isNullOrEmpty(groupName)) {
      return Optional.absent();
    }
    
    final String decodedGroupName = decodeGroupName(groupName);
    if (Strings.isNullOrEmpty(decodedGroupName)) {
      return Optional.absent();
    }

    // The whole group cache is cleared on every lookup that gets past decoding, even when no group
    // then matches.
    userGroupsCache.invalidateAll();
    Iterable<UserGroupSoapRow> userGroups = allUserGroupsProvider.get();
    Optional<UserGroupSoapRow> groupData =
        Iterables.tryFind(userGroups, new Predicate<UserGroupSoapRow>() {
          @Override
          public boolean apply(@Nullable UserGroupSoapRow input) {
            // Null rows are skipped, and the comparison is exact and case-sensitive.
            return input != null && decodedGroupName
                .equals(input.getFullName());
          }
        });

    if (!groupData.isPresent()) {
      // The message shows the raw, still-encoded parameter.
      LOG.info("Group with given name {} was not found", groupName);
      return Optional.absent();
    }

    return Optional.of(groupData.get().getId());
  }

  /**
   * Decodes form encoding as UTF-8, so 'Dev+Team%21' becomes 'Dev Team!'. A malformed escape such
   * as '%zz' raises IllegalArgumentException, which is logged and turned into null; getGroupId
   * treats that null as absent.
   */
  private String decodeGroupName(String groupName) {
    try {
      return URLDecoder.decode(groupName, StandardCharsets.UTF_8.displayName());
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      LOG.error("Decoding group name {} failed", groupName, e);
      return null;
    }
  }

  interface Factory extends SyncService.Factory<UserGroupRefresher> {
  }
}
