package com.galroto.gerrit.backends;

import com.galroto.gerrit.caches.UserGroupDataNameCache;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Gives the name of the TeamForge user group with the given id
 * from the local cache, or an empty string if it is unknown.
 */
@Singleton
public class TeamForgeGroupDescription {

	private final UserGroupDataNameCache userGroupDataCache;

	@Inject
	TeamForgeGroupDescription(
		final UserGroupDataNameCache userGroupDataCache) {

		this.userGroupDataCache = userGroupDataCache;
	}

	/**
	 * Never returns null. An unknown or uncached id gives "", which callers cannot tell apart from
	 * a group whose name is empty.
	 */
	public String get(String groupId) {
		Optional<String> userGroupName = userGroupDataCache.get(groupId);
		return userGroupName.or("");
	}
}
