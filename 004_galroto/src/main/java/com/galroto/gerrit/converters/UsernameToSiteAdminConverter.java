/*
 * Maps a username to the group UUIDs a super user belongs to; a non-super user, or one not found
 * in the cache, gets an empty set. The set always holds the site-admins UUID. When site-wide roles
 * are enabled, it also holds the site-wide project_admin role and the admin cluster role for the
 * public, gated and private access levels.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.annotations.TeamForgeSupportSiteWideRoles;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.gerrit.objects.AccessLevel;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Set;

@Singleton
public class UsernameToSiteAdminConverter {
	/**
	 * Derived once from "scm_admin" and used for the three access-level roles added in the
	 * constructor.
	 */
	private static final String ADMIN_CLUSTER = SiteWideRoleToGerritGroup.extractClusterId("scm_admin");
	private final UserDataCache userData;
	/**
	 * Filled only in the constructor, then returned unchanged to every site admin, so all of them
	 * share one instance.
	 */
	private final Set<AccountGroup.UUID> siteAdminsSet = Sets.newHashSet(AccountGroupUtil.newSiteAdminsUUID());

	@Inject
	UsernameToSiteAdminConverter(final UserDataCache userData,
			@TeamForgeSupportSiteWideRoles final boolean siteWideRolesSupported) {
		this.userData = userData;

		if (siteWideRolesSupported) {
			siteAdminsSet.add(AccountGroupUtil.newSiteWideVirtualRoleUUID("project_admin"));
			siteAdminsSet.add(AccountGroupUtil.newSiteWideVirtualRoleUUID(ADMIN_CLUSTER, AccessLevel.PUBLIC));
			siteAdminsSet.add(AccountGroupUtil.newSiteWideVirtualRoleUUID(ADMIN_CLUSTER, AccessLevel.GATED));
			siteAdminsSet.add(AccountGroupUtil.newSiteWideVirtualRoleUUID(ADMIN_CLUSTER, AccessLevel.PRIVATE));
		}
	}

	public Set<AccountGroup.UUID> get(String userName) {
		if (isSiteAdmin(userName))
			return siteAdminsSet;

		return Collections.emptySet();
	}

	private boolean isSiteAdmin(final String username) {
		final Optional<UserSoapDO> userDo = userData.get(username);
		if (userDo.isPresent())
			return userDo.get().getSuperUser();

		return Boolean.FALSE;
	}
}
