/*
 * Immutable holder of a team's project id, team id and name; its constructor is package-private,
 * so only code in this package creates instances.
 */
package com.galroto.gerrit.converters;

public class TeamData {
  private final String projectId;
  private final String teamId;
  private final String teamName;

  TeamData(String projectId, String teamId, String teamName) {
    this.projectId = projectId;
    this.teamId = teamId;
    this.teamName = teamName;
  }

  public String getProjectId() {
    return projectId;
  }

  public String getTeamId() {
    return teamId;
  }

  public String getTeamName() {
    return teamName;
  }
}
