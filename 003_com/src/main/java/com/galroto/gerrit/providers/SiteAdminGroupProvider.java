/*
 * Finds the site administrator group from the All-Projects config in the project cache. The group
 * is the one on the first rule of the administrateServer permission in the GLOBAL_CAPABILITIES
 * section. Each call repeats this lookup; getId additionally resolves the resulting UUID through
 * the group cache.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.account.GroupCache;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class SiteAdminGroupProvider {
    private final GroupCache groupCache;
    private final ProjectCache projectCache;

    @Inject
    SiteAdminGroupProvider(GroupCache groupCache,
                           ProjectCache projectCache) {
        this.groupCache = groupCache;
        this.projectCache = projectCache;
    }

    public AccountGroup.UUID getUUID() {
        return getSiteAdminGroupReference().getUUID();
    }

    public AccountGroup.Id getId() {
        // Resolves the UUID to the group's numeric id through the group cache.
        return groupCache.get(getUUID()).getId();
    }

    private GroupReference getSiteAdminGroupReference() {
        final Permission adminPermission = projectCache.getAllProjects()
            .getConfig()
            .getAccessSection("GLOBAL_CAPABILITIES")
            .getPermission("administrateServer");

        // Only rule index 0 is used, so other groups granted the capability are ignored. An empty
        // rule list makes get(0) throw.
        final GroupReference siteAdminGroupReference = ((PermissionRule) adminPermission.getRules()
            .get(0))
            .getGroup();
        return siteAdminGroupReference;
    }
}
