/*
 * Base for providers that must confirm a user is active in TeamForge. It looks the user up in
 * UserDataCache and delegates the active test to TeamForgeAuthBackend. When no cached data is
 * available, the user is treated as inactive.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.TeamForgeAuthBackend;
import com.galroto.gerrit.caches.UserDataCache;
import com.google.common.base.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractTeamForgeUserGroupsRolesProvider implements UserGroupsRolesProvider {
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractTeamForgeUserGroupsRolesProvider.class);
  private final UserDataCache userDataCache;

  AbstractTeamForgeUserGroupsRolesProvider(UserDataCache userDataCache) {
    this.userDataCache = userDataCache;
  }

  /**
   * Throws the unchecked UserBlockedInTeamForgeException whenever isActive is false, including
   * when the user's state could not be checked.
   */
  protected void throwExceptionWhenUserIsInactive(String username) {
    if (!isActive(username)) {
      throw new UserBlockedInTeamForgeException(username);
    }
  }

  protected boolean isActive(String username) {
    Optional<UserSoapDO> userDataResp = userDataCache.get(username);
    // Missing data counts as blocked, so this check denies rather than allows.
    if (!userDataResp.isPresent()) {
      // can not verify the state.
      LOG.warn("Cannot verify state of user: {} against TeamForge. Assuming it is blocked.",
          username);
      return false;
    }

    UserSoapDO userData = userDataResp.get();
    return TeamForgeAuthBackend.isActive(userData);
  }

  /**
   * The private constructor means only this class can create the exception; callers can still
   * catch it by type.
   */
  public static final class UserBlockedInTeamForgeException extends RuntimeException {
    private UserBlockedInTeamForgeException(String username) {
      super(String.format("User %s was blocked/disabled in TeamForge.", username));
    }
  }
}
