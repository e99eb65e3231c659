package com.galroto.gerrit.providers;

import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.workers.RepositoryConfigSaver;
import com.google.common.collect.Lists;
import com.google.gerrit.common.ProjectAccessUtil;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.server.config.AllProjectsName;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ReplicationPermissionsEnsurer {
    private static final Logger LOG = LoggerFactory.getLogger(ReplicationPermissionsEnsurer.class);
    private final ProjectCache projectCache;
    private final ReplicationMode replicationMode;
    private final RepositoryConfigSaver configSaver;
    private final SiteAdminGroupProvider siteAdminGroupProvider;
    private final MetaDataUpdateProvider metaDataUpdateProvider;
    private final AllProjectsNameProvider allProjectsNameProvider;

    @Inject
    ReplicationPermissionsEnsurer(ProjectCache projectCache,
                                  ReplicationMode replicationMode,
                                  RepositoryConfigSaver configSaver,
                                  SiteAdminGroupProvider siteAdminGroupProvider,
                                  MetaDataUpdateProvider metaDataUpdateProvider,
                                  AllProjectsNameProvider allProjectsNameProvider) {
        this.configSaver = configSaver;
        this.projectCache = projectCache;
        this.replicationMode = replicationMode;
        this.siteAdminGroupProvider = siteAdminGroupProvider;
        this.metaDataUpdateProvider = metaDataUpdateProvider;
        this.allProjectsNameProvider = allProjectsNameProvider;
    }

    public void ensure() {
        if (replicationMode == ReplicationMode.DISABLED) {
            return;
        }
        AllProjectsName allProjectsName = allProjectsNameProvider.get();
        // Counts failed attempts. With the check below, the body runs at most six times: once plus
        // five retries. Example: the sixth failure makes retryCount 6, so the loop logs the error
        // and returns.
        int retryCount = 0;
        while(true) {
            try {
                ProjectState allProjState = projectCache.get(allProjectsName);
                ProjectConfig config = allProjState.getConfig();
                GroupReference group = getAdministratorsGroup();
                AccessSection replicationPermissions = createReplicationPermissions(group);
                // The existing sections are copied into a new local list, so the added section
                // joins them before merging and is not added to what the config returned.
                List<AccessSection> accessSections = new ArrayList<AccessSection>(config.getAccessSections());
                accessSections.add(replicationPermissions);
                for (AccessSection section : ProjectAccessUtil.mergeSections(accessSections)) {
                    config.replace(section);
                }
                // A new update handle is taken on every attempt, since each pass reads the config
                // again and saves again.
                MetaDataUpdate update = metaDataUpdateProvider.get(allProjectsName, "Assign permissions required by TeamForge Replication");
                configSaver.save(update, config, allProjState.getProject());
                break;
            } catch (IOException | RepositoryConfigSaver.LockFailureException e) {
                if (++retryCount < 6) {
                    continue;
                } else {
                    LOG.error("Failed applying required permissions for TeamForge Replication failed after 5 retry", e);
                    return;
                }
            }
        }
    }

    private GroupReference getAdministratorsGroup() {
        return new GroupReference(siteAdminGroupProvider.getUUID(), siteAdminGroupProvider.getName());
    }

    private AccessSection createReplicationPermissions(GroupReference group) {
        PermissionRule permissionRule = new PermissionRule(group);
        permissionRule.setForce(true);
        Permission push = createPermission("push", permissionRule);
        Permission create = createPermission("create", permissionRule);
        Permission pushTag  = createPermission("pushTag", permissionRule);
        Permission pushMerge  = createPermission("pushMerge", permissionRule);
        Permission pushSignedTag  = createPermission("pushSignedTag", permissionRule);
        Permission forgeAuthor = createPermission("forgeAuthor", permissionRule);
        Permission forgeCommitter = createPermission("forgeCommitter", permissionRule);
        Permission forgeServer = createPermission("forgeServerAsCommitter", permissionRule);

        AccessSection replicationPermissions = new AccessSection("refs/*");
        replicationPermissions.setPermissions(Lists.newArrayList(
                create, push, pushTag, pushMerge, pushSignedTag, forgeAuthor, forgeCommitter, forgeServer
        ));
        return replicationPermissions;
    }

    /**
     * Gives the permission a one-element rule list holding only the given rule.
     */
    private Permission createPermission(String permissionName, PermissionRule permissionRule) {
        Permission permission = new Permission(permissionName);
        permission.setRules(Lists.newArrayList(permissionRule));
        return permission;
    }
}
