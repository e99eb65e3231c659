/*
 * Builds Gerrit group identifiers (AccountGroup.UUID) and GroupReference pairs of UUID plus
 * display name for roles, user groups, projects, teams and site-wide virtual roles.
 * AccountGroupUtil supplies the UUID and name formats. Project-scoped names and access-level based
 * references also need data looked up through the injected TeamForgeProjectCache. The site-admin
 * and replication references are fixed values. Site-wide role references can be built statically
 * when the caller already knows the access level.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapDO;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.objects.AccessLevel;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Provides convenient methods to build both the custom {@link AccountGroup.UUID} and
 * {@link GroupReference} classes.
 *
 */
@Singleton
public class GroupReferenceDataProvider {
  /**
   * Built once at class initialisation and shared by every caller, since neither reference depends
   * on injected state.
   */
  private static final GroupReference SITE_ADMINS_GROUP_REFERENCE =
      new GroupReference(AccountGroupUtil.newSiteAdminsUUID(),
          AccountGroupUtil.formatSiteAdminGroupName());
  private static final GroupReference REPLICATION_GROUP_REFERENCE =
      new GroupReference(AccountGroupUtil.newReplicationUUID(),
          AccountGroupUtil.formatReplicationGroupName());

  /**
   * Source of project paths, names and access levels; only the project-scoped methods,
   * getSiteWideRoleReference(String, String) and getProjectName read it.
   */
  private final TeamForgeProjectCache projectCache;

  public static GroupReference getSiteAdminsReference() {
    return SITE_ADMINS_GROUP_REFERENCE;
  }

  public static GroupReference getReplicationReference() {
    return REPLICATION_GROUP_REFERENCE;
  }

  @Inject
  public GroupReferenceDataProvider(TeamForgeProjectCache projectCache) {
    this.projectCache = projectCache;
  }

  public AccountGroup.UUID getUUID(TeamForgeRoleData role) {
    return AccountGroupUtil.newUUID(role);
  }

  public AccountGroup.UUID getUUID(UserGroupSoapRow userGroup) {
    return AccountGroupUtil.newUUID(userGroup);
  }

  /**
   * The name joins a project label from getProjectName with the role title, so a global role
   * always gets "Global Role" as its project part.
   */
  public String getName(TeamForgeRoleData role) {
    final String projectName = getProjectName(role);
    return AccountGroupUtil.formatRoleName(projectName, role.getTitle());
  }

  public String getName(UserGroupSoapRow userGroup) {
    return AccountGroupUtil.formatGroupName(userGroup.getFullName());
  }

  public String getName(UserGroupSoapDO userGroup) {
    return AccountGroupUtil.formatGroupName(userGroup.getFullName());
  }

  public GroupReference getReference(TeamForgeRoleData role) {
    return new GroupReference(getUUID(role), getName(role));
  }

  /**
   * The project id feeds both the UUID and the name, and the name also needs the project path, so
   * each call goes through the project cache; the two methods below follow the same pattern.
   */
  public GroupReference getProjectAdminReference(String tfProjectId) {
    return new GroupReference(AccountGroupUtil.newProjectAdminUUID(tfProjectId),
        AccountGroupUtil.formatProjectAdminGroupName(
            tfProjectId,
            projectCache.getProjectPath(tfProjectId)));
  }

  public GroupReference getProjectMemberReference(String tfProjectId) {
    return new GroupReference(AccountGroupUtil.newProjectMemberUUID(tfProjectId),
        AccountGroupUtil.formatProjectMemberGroupName(
            tfProjectId,
            projectCache.getProjectPath(tfProjectId)));
  }

  public GroupReference getDirectProjectMemberReference(String tfProjectId) {
    return new GroupReference(AccountGroupUtil.newDirectProjectMemberUUID(tfProjectId),
        AccountGroupUtil.formatDirectProjectMemberGroupName(
            tfProjectId,
            projectCache.getProjectPath(tfProjectId)));
  }

  public Optional<GroupReference> getSiteWideRoleReference(
      String projId,
      String clusterName) {
    // The project admin cluster returns at once without reading the cache, so it resolves even
    // when the project's access level is unknown.
    if ("project_admin".equals(clusterName)) {
      return Optional.<GroupReference> of(getSiteWideProjectAdminRoleReference());
    }

    // Every other cluster needs the project's access level; when the cache response has no payload
    // the method returns absent rather than failing, so callers must handle absent.
    final Response<AccessLevel> response = projectCache.getAccessLevel(projId);
    if (response.payload().isPresent()) {
      final AccessLevel level = response.payload().get();
      return Optional.of(getSiteWideRoleReference(level, clusterName));
    }

    return Optional.<GroupReference> absent();
  }

  /**
   * The UUID comes from both project id and team id while the name is the team name alone, so two
   * teams named alike in different projects share a display name but not a UUID.
   */
  public GroupReference getTeamReference(TeamData teamData) {
    final AccountGroup.UUID teamUUID = AccountGroupUtil.newTeamUUID(
        teamData.getProjectId(), teamData.getTeamId());
    return new GroupReference(teamUUID, teamData.getTeamName());
  }

  public static GroupReference getSiteWideProjectAdminRoleReference() {
    final AccountGroup.UUID siteWideRoleUUID = AccountGroupUtil.newSiteWideVirtualRoleUUID(
        "project_admin");
    final String name = AccountGroupUtil.formatSiteWideVirtualRoleName(
        "project_admin");
    return new GroupReference(siteWideRoleUUID, name);
  }

  /**
   * Every "scm_" occurrence is stripped from the cluster name, e.g. "scm_commit" becomes "commit",
   * and the result is combined with the level for both the UUID and the name.
   */
  public static GroupReference getSiteWideRoleReference(
      AccessLevel level,
      String clusterName) {
    final String permissionName = clusterName.replace("scm_", "");
    final AccountGroup.UUID siteWideRoleUUID =
        AccountGroupUtil.newSiteWideVirtualRoleUUID(permissionName, level);
    final String name = AccountGroupUtil.formatSiteWideVirtualRoleName(
        permissionName, level);
    return new GroupReference(siteWideRoleUUID, name);
  }

  /**
   * Roles whose type equals "global" ignoring case get a fixed label; other roles use the name of
   * the project they were created in, and a project the cache does not know yields an empty string
   * instead of an error.
   */
  private String getProjectName(TeamForgeRoleData role) {
    if ("global".equalsIgnoreCase(role.getRoleType())) {
      return "Global Role";
    }

    final Optional<String> projectName = projectCache
        .getProjectName(role.getCreatedInProjectId());
    return projectName.or("");
  }
}
