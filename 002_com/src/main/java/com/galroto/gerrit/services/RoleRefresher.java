/*
 * Refreshes cached role data for one role named by a string parameter. The user cache is cleared
 * on every run, before the parameter is parsed into a project path and a role id. A path of a
 * single dot marks a site-wide role, which only clears the site-wide role and role cluster entries
 * for that id. For any other path the project is looked up by path through the SOAP client. Its id
 * is then used to clear the project's role rows, drop the project admin role entry and refill it.
 */
package com.galroto.gerrit.services;

import com.galroto.ce.soap60.webservices.cemain.ProjectSoapDO;
import com.galroto.gerrit.caches.ProjectAdminRolesCacheFiller;
import com.galroto.gerrit.caches.RoleClusterCache;
import com.galroto.gerrit.caches.RolesAndDefaultAccessCache;
import com.galroto.gerrit.caches.SiteWideRolesCache;
import com.galroto.gerrit.caches.UserCacheMantainer;
import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RoleRefresher extends SyncService {
  private static final Logger LOG = LoggerFactory
      .getLogger(RoleRefresher.class);

  /**
   * Group 1 is the project path and group 2 the role id. The greedy .* makes group 1 run up to the
   * last ':role' followed by digits, so 'a:role1:role2' gives path 'a:role1' and role 'role2'.
   */
  private static final Pattern PATTERN = Pattern.compile("([\\.\\w].*|/\\.):(role\\d+)");
  private final String param;
  private final UserSoap userSoap;
  private final RolesAndDefaultAccessCache roleRowsCache;
  private final RoleClusterCache roleClusterCache;
  private final SiteWideRolesCache siteWideRolesCache;
  private final UserCacheMantainer userCacheMaintainer;
  private final ProjectAdminRolesCacheFiller projAdminRoleCacheFiller;
  
  @Inject
  RoleRefresher(UserSoap userSoap,
      RolesAndDefaultAccessCache roleRowsCache,
      RoleClusterCache roleClusterCache, SiteWideRolesCache siteWideRolesCache,
      UserCacheMantainer userCacheMaintainer,
      ProjectAdminRolesCacheFiller projAdminRoleCacheFiller,
      @Assisted String param) {
    this.roleClusterCache = roleClusterCache;
    this.siteWideRolesCache = siteWideRolesCache;
    this.userCacheMaintainer = userCacheMaintainer;
    this.param = param;
    this.userSoap = userSoap;
    this.roleRowsCache = roleRowsCache;
    this.projAdminRoleCacheFiller = projAdminRoleCacheFiller;
  }

  @Override
  protected String serviceName() {
    return "RefreshRole " + param;
  }

  @Override
  protected void doRun() throws Exception {
    userCacheMaintainer.invalidateAll();
    
    Optional<ParamEnt> projectEntityOpt = getProjectId();
    if (!projectEntityOpt.isPresent()) {
      LOG.info("Cannot parse param {} for refresh project role endpoint",
          param);
      return;
    }
     
    ParamEnt paramEntr = projectEntityOpt.get(); 
    String roleId = paramEntr.roleId;
    if (paramEntr.isSiteWideRole()) {
      siteWideRolesCache.invalidate(roleId);
      LOG.debug("Invalidated site wide role {}", roleId);
      roleClusterCache.invalidate(roleId);
      LOG.debug("Invalidated clusters for {}", roleId);
      return; 
    }
    
    String projectPath = paramEntr.projectPath;
    Response<ProjectSoapDO> projectData =
        userSoap.getProjectByPath(projectPath);
    // When no project is found for the path, nothing is invalidated and the miss is only logged.
    if (projectData.payload().isPresent()) {
      String projectId = projectData.payload().get().getId();
      roleRowsCache.invalidate(projectId);
      // Invalidating and then filling reloads the admin role data for this project.
      projAdminRoleCacheFiller.invalidate(projectId, roleId);
      projAdminRoleCacheFiller.fill(projectId);
      LOG.debug("Refreshing project role {} in project {} ... DONE.", roleId,
          projectPath);
    } else {
      LOG.info("Cannot get data for role {} in project {}", roleId,
          projectPath);
    }

  }
  
  private Optional<ParamEnt> getProjectId() {
    // The first character is skipped before matching, so '/.:role5' becomes '.:role5', which gives
    // path '.' and role 'role5', a site-wide role. An empty param makes substring throw.
    Matcher matcher = PATTERN.matcher(param.substring(1));
    if (matcher.find()) {
      return Optional.of(new ParamEnt(matcher.group(1), matcher.group(2)));
    }
    return Optional.absent();
  }

  private static class ParamEnt {
    final String roleId;
    final String projectPath;

    ParamEnt(String projectPath, String roleId) {
      this.roleId = roleId;
      this.projectPath = projectPath;
    }
    
    boolean isSiteWideRole() {
      return ".".equals(projectPath);
    }
  }

  interface Factory extends SyncService.Factory<RoleRefresher> {
  }

}
