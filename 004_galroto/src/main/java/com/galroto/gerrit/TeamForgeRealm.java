/*
 * Gerrit realm backend that claims users by a UUID prefix and builds their UserData from a cached
 * SOAP user record looked up by username.
 */
package com.galroto.gerrit;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.gerrit.providers.IntegrationUserEnsurer;
import com.google.common.base.Optional;
import com.google.gerrit.common.Nullable;
import com.google.gerrit.server.auth.AuthUser;
import com.google.gerrit.server.auth.RealmBackend;
import com.google.gerrit.server.auth.UserData;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The authentication realm for TeamForge.
 */
@Singleton
public class TeamForgeRealm implements RealmBackend {

  private final UserDataCache userDataCache;

  @Inject
  TeamForgeRealm(final UserDataCache userDataCache) {
    this.userDataCache = userDataCache;
  }

  @Override
  public boolean handles(final AuthUser.UUID uuid) {
    // Case-sensitive prefix check on the raw UUID string.
    return uuid.uuid().startsWith("teamforge");
  }

  @Override
  @Nullable
  public UserData getUserData(final AuthUser user) {
    // The cache lookup is keyed by the Gerrit username, not the UUID.
    final Optional<UserSoapDO> userDataDo = userDataCache.get(user
        .getUsername());
    if (!userDataDo.isPresent()) {
      // Returning null, as @Nullable allows, signals that no user data is known.
      return null;
    }
    final UserSoapDO data = userDataDo.get();
    return IntegrationUserEnsurer.translateToUserData(user, data);
  }
}
