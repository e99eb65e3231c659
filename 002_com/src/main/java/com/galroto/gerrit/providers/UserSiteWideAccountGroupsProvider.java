/*
 * Maps a user's site-wide roles to Gerrit account group UUIDs when site-wide role support is
 * enabled. Roles come from UserSiteWideRolesProvider, and the converter expands each role into
 * zero or more groups.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.annotations.TeamForgeSupportSiteWideRoles;
import com.galroto.gerrit.converters.SiteWideRoleToGerritGroup;
import com.google.common.collect.FluentIterable;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;

@Singleton
public class UserSiteWideAccountGroupsProvider {

    /**
     * Injected flag. When it is false, get returns an empty set without querying any roles.
     */
    private final boolean supportSiteWideRoles;
    private final SiteWideRoleToGerritGroup toGerritGroupConverter;
    private final UserSiteWideRolesProvider userSiteWideRolesProvider;

    @Inject
    UserSiteWideAccountGroupsProvider(
            SiteWideRoleToGerritGroup toGerritGroupConverter,
            UserSiteWideRolesProvider userSiteWideRolesProvider,
            @TeamForgeSupportSiteWideRoles boolean supportSiteWideRoles) {
        this.toGerritGroupConverter = toGerritGroupConverter;
        this.userSiteWideRolesProvider = userSiteWideRolesProvider;
        this.supportSiteWideRoles = supportSiteWideRoles;
    }

    public Iterable<AccountGroup.UUID> get(String username) {
        if (!supportSiteWideRoles)
            return Collections.emptySet();

        Iterable<RoleSoapRow> siteWideRoles = userSiteWideRolesProvider.get(username);
        // transformAndConcat flattens the per-role iterables, so two roles mapping to one group
        // and two groups yield three UUIDs. The result is lazy: the converter runs only when the
        // caller iterates it.
        return FluentIterable.from(siteWideRoles)
                .transformAndConcat(toGerritGroupConverter);
    }
}
