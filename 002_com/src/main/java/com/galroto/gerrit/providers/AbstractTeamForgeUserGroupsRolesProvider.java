/*
 * Base for group and role providers that must check whether a TeamForge user is active. isActive
 * reads the user record from UserDataCache and defers to TeamForgeAuthBackend.
 * throwExceptionWhenUserIsInactive turns an inactive result into an unchecked
 * UserBlockedInTeamForgeException.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.TeamForgeAuthBackend;
import com.galroto.gerrit.caches.UserDataCache;
import com.google.common.base.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractTeamForgeUserGroupsRolesProvider implements UserGroupsRolesProvider {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractTeamForgeUserGroupsRolesProvider.class);
  private final UserDataCache userDataCache;

  AbstractTeamForgeUserGroupsRolesProvider(UserDataCache userDataCache) {
    this.userDataCache = userDataCache;
  }

  /**
   * Throws both for a disabled user and for one whose record cannot be loaded, since isActive
   * returns false in both cases.
   */
  protected void throwExceptionWhenUserIsInactive(String username) {
    // Bail out if user was disabled in TeamForge
    if (!isActive(username)) {
      throw new UserBlockedInTeamForgeException(username);
    }
  }

  protected boolean isActive(String username) {
    final Optional<UserSoapDO> userDataResp = userDataCache.get(username);
    if (!userDataResp.isPresent()) {
      // Fail safe: a user whose state cannot be verified is treated as blocked.
      LOG.warn("Cannot verify state of user: {} against TeamForge. Assuming it is blocked.",
               username);

      return false;
    }

    final UserSoapDO userData = userDataResp.get();
    return TeamForgeAuthBackend.isActive(userData);
  }

  /**
   * The message carries the username, so user x1 gives "User x1 was blocked/disabled in
   * TeamForge."
   */
  public static final class UserBlockedInTeamForgeException extends RuntimeException {
    private UserBlockedInTeamForgeException(String username) {
      super(String.format("User %s was blocked/disabled in TeamForge.", username));
    }
  }
}
