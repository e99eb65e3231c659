/*
 * Gerrit realm backend that claims users whose UUID starts with teamforge and builds their user
 * data from the TeamForge user data cache.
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

@Singleton
public class TeamForgeRealm implements RealmBackend {

	private final UserDataCache userDataCache;

	@Inject TeamForgeRealm(final UserDataCache userDataCache) {
		this.userDataCache = userDataCache;
	}

	@Override
	public boolean handles(AuthUser.UUID uuid) {
		// A plain prefix match, so any UUID beginning with teamforge is handled here.
		return uuid.uuid().startsWith("teamforge");
	}

	@Override
	@Nullable
	public UserData getUserData(AuthUser user) {
		// Returns null when the cache has no data for the username; otherwise the TeamForge record
		// is translated into Gerrit user data.
		Optional<UserSoapDO> userDataDo = userDataCache.get(user.getUsername());
		if (!userDataDo.isPresent()) {
			return null;
		}
		UserSoapDO data = userDataDo.get();
		return IntegrationUserEnsurer.translateToUserData(user, data);
	}

}
