/*
 * Builds links to TeamForge user-group pages. The prefix is fixed once from the configured
 * TeamForge URL.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeGroupReferenceUrlProvider {

    private final String userGroupUrlPrefix;

    @Inject
    TeamForgeGroupReferenceUrlProvider(@TeamForgeUrl String teamForgeUrl) {
        userGroupUrlPrefix = String.format("%s/sf/global/do/viewGroup", teamForgeUrl);
    }

    /**
     * Only TeamForge user groups get a link: the prefix, a slash, then the user group id. Any
     * other UUID returns null, which callers need to handle.
     */
    public String getUrlTo(AccountGroup.UUID uuid) {
        if (AccountGroupUtil.isUserGroup(uuid)) {
            AccountGroupUtil.TeamForgeUserGroupUUID groupUuid = AccountGroupUtil.getTeamForgeUserGroupUUID(uuid);
            return String.format("%s/%s", userGroupUrlPrefix, groupUuid.getUserGroupId());
        }

        return null;
    }
}
