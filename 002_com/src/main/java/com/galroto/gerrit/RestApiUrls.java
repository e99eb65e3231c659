/*
 * Builds the relative paths of a REST API for status, project lookup and refreshes of
 * repositories, users, groups, roles, projects, teams and slaves. Each method only formats its
 * argument into a fixed template, with no escaping or checking, so an id that contains slashes or
 * spaces passes through unchanged.
 */
package com.galroto.gerrit;

public final class RestApiUrls {

  public static final String getStatusUrl() {
    return "/status";
  }

  /**
   * A null name is formatted as the text "null", which gives "/project/null".
   */
  public static final String getProjectUrl(String projectName) {
    return String.format("/project/%s", projectName);
  }

  public static final String getFullRefreshUrl() {
    return "/refresh";
  }

  /**
   * Example: repoId "repo7" gives "/refresh/repositories/repo7".
   */
  public static final String getRepoRefreshUrl(String repoId) {
    return String.format("/refresh/repositories/%s", repoId);
  }

  public static String getUserRefreshUrl(String userName) {
    return String.format("/refresh/users/%s", userName);
  }

  /**
   * Unlike the refresh paths, this one starts with "/gerrit/" and not "/refresh/".
   */
  public static final String getUserKeySyncUrl(String userName) {
    return String.format("/gerrit/users/%s/sshkeys", userName);
  }

  public static final String getUserGroupRefreshUrl(String groupId) {
    return String.format("/refresh/groups/%s", groupId);
  }

  public static final String getProjectRolesRefreshUrl(String projectId) {
    return String.format("/refresh/roles/%s", projectId);
  }

  public static final String getProjectRefreshUrl(String projectId) {
    return String.format("/refresh/projects/%s", projectId);
  }

  public static final String getTeamRefreshUrl(String teamId) {
    return String.format("/refresh/teams/%s", teamId);
  }

  /** HTTP REST url to refresh the repositories of a slave */
  public static final String getSlavesRefreshUrl(String replicaId) {
    return String.format("/refresh/slaves/%s", replicaId);
  }

  /** HTTP REST url to refresh all the slave repositories */
  public static final String getSlavesFullRefreshUrl() {
    // With no arguments, format returns the template unchanged.
    return String.format("/refresh/slaves");
  }

  /** HTTP REST url to refresh all the slaves' project listings */
  public static final String getSlaveProjectsRefreshUrl() {
    // This is also the prefix that getProjectRefreshUrl extends with a project id.
    return String.format("/refresh/projects");
  }

  public static final String getSlavesRepositoryRefreshUrl(
      String replicaId, String repoId) {
    // Extends the per-slave path; for example replica "r1" and repo "repo7" give
    // "/refresh/slaves/r1/repo7".
    return String.format("%s/%s", getSlavesRefreshUrl(replicaId), repoId);
  }

  private RestApiUrls() {
  }
}
