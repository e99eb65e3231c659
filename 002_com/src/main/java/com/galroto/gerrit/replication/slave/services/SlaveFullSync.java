/*
 * SyncService whose run empties the slave's caches: role rows, role cluster, project, site-wide
 * roles, user site-wide roles, group data names, user groups and user project lists. It also
 * empties the project admin roles filler. It keeps no state beyond the injected objects, and
 * SlaveFullSyncService obtains instances of it from the web injector.
 */
package com.galroto.gerrit.replication.slave.services;

import com.galroto.gerrit.caches.ProjectAdminRolesCacheFiller;
import com.galroto.gerrit.caches.RoleClusterCache;
import com.galroto.gerrit.caches.RolesAndDefaultAccessCache;
import com.galroto.gerrit.caches.SiteWideRolesCache;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.caches.UserGroupDataNameCache;
import com.galroto.gerrit.caches.UserGroupsCache;
import com.galroto.gerrit.caches.UserProjectsListCache;
import com.galroto.gerrit.caches.UserSiteWideRolesCache;
import com.galroto.gerrit.concurrency.SyncService;
import com.google.inject.Inject;

/**
 * Forces synchronization of caches that are needed on a slave.
 */
public class SlaveFullSync extends SyncService {

  private final UserGroupsCache userGroupsCache;
  private final RoleClusterCache roleClusterCache;
  private final TeamForgeProjectCache projectCache;
  private final SiteWideRolesCache siteWideRolesCache;
  private final RolesAndDefaultAccessCache roleRowsCache;
  private final UserGroupDataNameCache userGroupDataCache;
  private final UserProjectsListCache userProjectsListCache;
  private final UserSiteWideRolesCache userSiteWideRolesCache;
  /**
   * Cleared through its own invalidateAll, just like the caches above.
   */
  private final ProjectAdminRolesCacheFiller projectAdminRolesFiller;

  @Inject
  SlaveFullSync(UserGroupsCache userGroupsCache,
      RoleClusterCache roleClusterCache,
      TeamForgeProjectCache projectCache,
      SiteWideRolesCache siteWideRolesCache,
      RolesAndDefaultAccessCache roleRowsCache,
      UserGroupDataNameCache userGroupDataCache,
      UserProjectsListCache userProjectsListCache,
      UserSiteWideRolesCache userSiteWideRolesCache,
      ProjectAdminRolesCacheFiller projectAdminRolesFiller) {
    this.projectCache = projectCache;
    this.roleRowsCache = roleRowsCache;
    this.userGroupsCache = userGroupsCache;
    this.roleClusterCache = roleClusterCache;
    this.siteWideRolesCache = siteWideRolesCache;
    this.userGroupDataCache = userGroupDataCache;
    this.userProjectsListCache = userProjectsListCache;
    this.userSiteWideRolesCache = userSiteWideRolesCache;
    this.projectAdminRolesFiller = projectAdminRolesFiller;
  }

  @Override
  protected void doRun() throws Exception {
    // Invalidation only drops entries and reloads nothing here. There is no per-cache error
    // handling, so if one call throws, every cache after it in this order is left untouched.
    roleRowsCache.invalidateAll();
    roleClusterCache.invalidateAll();
    projectCache.invalidateAll();
    siteWideRolesCache.invalidateAll();
    userSiteWideRolesCache.invalidateAll();
    userGroupDataCache.invalidateAll();
    projectAdminRolesFiller.invalidateAll();
    userGroupsCache.invalidateAll();
    userProjectsListCache.invalidateAll();
  }
}
