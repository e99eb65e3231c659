/*
 * Maps a site-wide role id to the Gerrit group UUIDs it grants, by fetching the role row through
 * SiteWideRolesCache and handing it to SiteWideRoleToGerritGroup for the actual mapping.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.caches.SiteWideRolesCache;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Function;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Set;

@Singleton
public class RawSiteWideRoleToGerritGroup implements
    Function<String, Set<AccountGroup.UUID>> {


    private final SiteWideRolesCache siteWideRolesCache;
    private final SiteWideRoleToGerritGroup siteWideRoleToGerritGroup;

    @Inject
    RawSiteWideRoleToGerritGroup(SiteWideRolesCache siteWideRolesCache,
            SiteWideRoleToGerritGroup siteWideRoleToGerrigGroup) {
        this.siteWideRolesCache = siteWideRolesCache;
        this.siteWideRoleToGerritGroup = siteWideRoleToGerrigGroup;
    }

    @Override
    public Set<AccountGroup.UUID> apply(String roleId) {
        // When the cache response has no payload the result is an empty set, so an unknown or
        // failing role id grants no groups instead of throwing.
        Response<RoleSoapRow> roleResp = siteWideRolesCache.get(roleId);
        if (roleResp.payload().isPresent()) {
            return siteWideRoleToGerritGroup.apply(roleResp.payload().get());
        } else {
            return Collections.<AccountGroup.UUID>emptySet();
        }
    }

}
