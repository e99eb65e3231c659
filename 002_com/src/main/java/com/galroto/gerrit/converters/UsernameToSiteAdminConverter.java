/*
 * Maps a username to the group UUIDs that mark a site administrator, or to an empty set when the
 * user is unknown or not a super user. The admin set is built once per instance. It always holds
 * the site-admins UUID and, when site-wide roles are supported, four virtual-role UUIDs as well.
 * Each lookup reads the user's super-user flag from the user-data cache.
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
    private static final String ADMIN_CLUSTER = SiteWideRoleToGerritGroup.extractClusterId("scm_admin");
    private final UserDataCache userData;
    /**
     * Starts with only the site-admins UUID; the constructor may add more before any get call can
     * run.
     */
    private final Set<AccountGroup.UUID> siteAdminsSet = Sets.newHashSet(AccountGroupUtil.newSiteAdminsUUID());

    @Inject
    UsernameToSiteAdminConverter(UserDataCache userData, @TeamForgeSupportSiteWideRoles boolean siteWideRolesSupported) {
        super();
        this.userData = userData;
        if(siteWideRolesSupported) {
            siteAdminsSet.add(AccountGroupUtil.newSiteWideVirtualRoleUUID("project_admin"));
            // One UUID is added for each access level of the scm_admin cluster: public, gated and
            // private.
            siteAdminsSet.add(AccountGroupUtil.newSiteWideVirtualRoleUUID(ADMIN_CLUSTER, AccessLevel.PUBLIC));
            siteAdminsSet.add(AccountGroupUtil.newSiteWideVirtualRoleUUID(ADMIN_CLUSTER, AccessLevel.GATED));
            siteAdminsSet.add(AccountGroupUtil.newSiteWideVirtualRoleUUID(ADMIN_CLUSTER, AccessLevel.PRIVATE));
        }
    }

    public Set<AccountGroup.UUID> get(String userName) {
        if (isSiteAdmin(userName)) {
            // Returns the instance's own mutable set, not a copy, so a caller that changes it
            // changes the result of every later admin lookup.
            return siteAdminsSet;
        }
        return Collections.emptySet();
    }

    private boolean isSiteAdmin(final String username) {
        Optional<UserSoapDO> userDo = userData.get(username);
        if (userDo.isPresent()) {
            return userDo.get().getSuperUser();
        }
        // A user missing from the cache counts as not an admin.
        return Boolean.FALSE;
    }
}
