/*
 * Holds four dashboard configs for one project: "my", open, merged and abandoned. Each setter
 * takes an optional loaded config; when it is absent, the setter builds a default from the project
 * key and title. The three status dashboards share GeneralDashboardConfig and differ only in the
 * static data constants. The "my" dashboard uses MyDashboardConfig. Each getter returns null until
 * its matching setter has been called.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;

public class DashboardsConfig {
  /**
   * Each constant pairs a change status with a section name and a title format that has one %s
   * placeholder.
   */
  private static final GeneralDashboardConfig.DashboardData OPEN_DASHBOARD_DATA =
      new GeneralDashboardConfig.DashboardData.Builder()
        .setIssuesStatus("open")
        .setSectionName("Open reviews")
        .setTitleFormat("Open Reviews in %s")
        .build();

  private static final GeneralDashboardConfig.DashboardData MERGED_DASHBOARD_DATA =
      new GeneralDashboardConfig.DashboardData.Builder()
        .setIssuesStatus("merged")
        .setSectionName("Merged reviews")
        .setTitleFormat("Merged Reviews in %s")
        .build();

  private static final GeneralDashboardConfig.DashboardData ABANDONED_DASHBOARD_DATA =
      new GeneralDashboardConfig.DashboardData.Builder()
        .setIssuesStatus("abandoned")
        .setSectionName("Abandoned reviews")
        .setTitleFormat("Abandoned Reviews in %s")
        .build();

  private final Project.NameKey gerritProject;
  private final String title;
  /**
   * These four fields stay null until their WithDefault setters run.
   */
  private DashboardPropertiesConfig myDashboardConfig;
  private DashboardPropertiesConfig openDashboardConfig;
  private DashboardPropertiesConfig mergedDashboardConfig;
  private DashboardPropertiesConfig abandonedDashboardConfig;

  public DashboardsConfig(Project.NameKey gerritProject, String title) {
    this.gerritProject = gerritProject;
    this.title = title;
  }

  public DashboardPropertiesConfig getMyDashboardConfig() {
    return myDashboardConfig;
  }

  public void setMyDashboardConfigWithDefault(Optional<DashboardPropertiesConfig> myDashboardConfig) {
    // Optional.or takes an already built value, so the default object is constructed even when a
    // loaded config is present, and is then discarded.
    this.myDashboardConfig =
        myDashboardConfig.or(new MyDashboardConfig(getGerritProject(), getTitle()));
  }

  public DashboardPropertiesConfig getOpenDashboardConfig() {
    return openDashboardConfig;
  }

  public void setOpenDashboardConfigWithDefault(Optional<DashboardPropertiesConfig> openDashboardConfig) {
    // Same pattern as the "my" dashboard, but it uses the open-status data; the merged and
    // abandoned setters below differ only in their constant.
    this.openDashboardConfig =
        openDashboardConfig.or(new GeneralDashboardConfig(getGerritProject(), getTitle(), OPEN_DASHBOARD_DATA));
  }

  public DashboardPropertiesConfig getMergedDashboardConfig() {
    return mergedDashboardConfig;
  }

  public void setMergedDashboardConfigWithDefault(Optional<DashboardPropertiesConfig> mergedDashboardConfig) {
    this.mergedDashboardConfig =
        mergedDashboardConfig.or(new GeneralDashboardConfig(getGerritProject(), getTitle(), MERGED_DASHBOARD_DATA));
  }

  public DashboardPropertiesConfig getAbandonedDashboardConfig() {
    return abandonedDashboardConfig;
  }

  public void setAbandonedDashboardConfigWithDefault(Optional<DashboardPropertiesConfig> abandonedDashboardConfig) {
    this.abandonedDashboardConfig =
        abandonedDashboardConfig.or(new GeneralDashboardConfig(getGerritProject(), getTitle(), ABANDONED_DASHBOARD_DATA));
  }

  public Project.NameKey getGerritProject() {
    return gerritProject;
  }

  public String getTitle() {
    return title;
  }
}
