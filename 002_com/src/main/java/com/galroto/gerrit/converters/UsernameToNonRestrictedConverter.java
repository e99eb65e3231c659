package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.annotations.TeamForgeSupportDefaultAccessPermission;
import com.galroto.gerrit.caches.UserDataCache;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Set;

/**
 * Transforms a username into a non restricted {@link com.google.gerrit.reviewdb.client.AccountGroup.UUID}
 * for the case the given user is not restricted.
 */
@Singleton
public class UsernameToNonRestrictedConverter {
  /**
   * This one set is shared and returned to every caller. Adding to or removing from it would
   * change the result for every later call.
   */
  private final static Set<AccountGroup.UUID> NON_RESTRICTED_USER_UUID =
      Sets.newHashSet(AccountGroupUtil.newNonRestrictedUsersUUID());

  private final UserDataCache userData;
  private final boolean supportDefaultAccessPermissions;

  @Inject
  UsernameToNonRestrictedConverter (
      final UserDataCache userData,
      @TeamForgeSupportDefaultAccessPermission
      final boolean supportDefaultAccessPermissions) {
    this.userData = userData;
    this.supportDefaultAccessPermissions = supportDefaultAccessPermissions;
  }

  /**
   * In case the access permission transform feature is enabled, returns the
   * non restricted group associated with the given non restricted user.
   * Otherwise returns an empty set.
   *
   * @param username the user to look up
   * @return the non restricted group set, or an empty set
   */
  public Set<AccountGroup.UUID> get(final String username) {
    // When the default access permission feature is off, nobody is treated as non-restricted.
    if (!supportDefaultAccessPermissions) {
      return Collections.emptySet();
    }

    final Optional<UserSoapDO> userDo = userData.get(username);
    // Users unknown to the cache and restricted users both get an empty set.
    if (userDo.isPresent() && !userDo.get().getRestrictedUser()) {
      return NON_RESTRICTED_USER_UUID;
    } else {
      return Collections.emptySet();
    }
  }
}
