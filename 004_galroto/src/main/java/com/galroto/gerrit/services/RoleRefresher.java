/*
 * Turns one request parameter into a role refresh by dropping its first character and matching the
 * rest as a project path, a colon and a role id such as role42. Each run first clears all cached
 * user data. A project path of "." marks a site-wide role, whose site-wide and cluster cache
 * entries are dropped by role id with no project lookup. Any other path is looked up through
 * UserSoap to get the project id, which keys the removal of role rows and of the admin entry for
 * the role before that project is filled again.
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

/**
 * This service performs invalidation of role cache rows for given role and
 * project.
 * 
 */
class RoleRefresher extends SyncService {

    private static final Logger LOG =
            LoggerFactory.getLogger(RoleRefresher.class);
    /**
     * Group 1 is the project path and group 2 the role id. The path part is greedy, so the last
     * colon followed by roleN ends the path: "a:role1:role2" gives path "a:role1" and role
     * "role2". Since find needs no end anchor, "role12x" yields "role12".
     */
    private static final Pattern PATTERN =
            Pattern.compile("([\\.\\w].*|/\\.):(role\\d+)");
    /**
     * Raw parameter given through the assisted factory; it is parsed on every run and also labels
     * the service name.
     */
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
            RoleClusterCache roleClusterCache,
            SiteWideRolesCache siteWideRolesCache,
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
        // clear all cached user data before refreshing the role
        userCacheMaintainer.invalidateAll();

        Optional<ParamEnt> projectEntityOpt = getProjectId();
        if (!projectEntityOpt.isPresent()) {
            LOG.info("Cannot parse param {} for refresh project role endpoint", param);
            return;
        }
        ParamEnt paramEntr = projectEntityOpt.get();
        String roleId = paramEntr.roleId;
        // A site-wide role returns here, so neither the project lookup nor the project caches
        // below are touched.
        if (paramEntr.isSiteWideRole()) {
            siteWideRolesCache.invalidate(roleId);
            LOG.debug("Invalidated site wide role {}", roleId);
            roleClusterCache.invalidate(roleId);
            LOG.debug("Invalidated clusters for {}", roleId);
            return;
        }
        String projectPath = paramEntr.projectPath;
        // retrieve project data from teamforge by path
        Response<ProjectSoapDO> projectData =
            userSoap.getProjectByPath(projectPath);
        if (projectData.payload().isPresent()) {
            String projectId = projectData.payload().get().getId();
            // clear cache rows for project and role
            roleRowsCache.invalidate(projectId);
            // roleRowsCache is cleared for the whole project id, while the filler's removal also
            // takes the role id; fill is called only after both removals.
            projAdminRoleCacheFiller.invalidate(projectId, roleId);
            // populate cache immediately
            projAdminRoleCacheFiller.fill(projectId);
            LOG.debug("Refreshing project role {} in project {} ... DONE.",
                roleId, projectPath);
        } else {
            // A missing payload leaves every project cache as it was; only the user data cleared
            // at the start has changed.
            LOG.info("Cannot get data for role {} in project {}",
                roleId, projectPath);
        }
    }

    /**
     * Example: "/projects/foo:role42" becomes "projects/foo:role42" once the first character is
     * cut, giving path "projects/foo" and role "role42"; "/.:role7" gives path "." and so a
     * site-wide role. Without a match the result is absent and doRun only logs.
     */
    private Optional<ParamEnt> getProjectId() {
        Matcher matcher = PATTERN.matcher(param.substring(1));
        if (matcher.find()) {
            return Optional.of(
                    new ParamEnt(matcher.group(1), matcher.group(2)));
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
        /**
         * Only the exact path "." counts as site wide; the constructor takes the path first,
         * matching the group order used in getProjectId.
         */
        boolean isSiteWideRole() {
            return ".".equals(projectPath);
        }
    }

    interface Factory extends SyncService.Factory<RoleRefresher> {
    }
}
