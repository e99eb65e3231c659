/*
 * Default dashboard for one change status in a project: a single section whose query selects
 * changes with that status that are visible to the project. DashboardData holds the three strings
 * that set the open, merged and abandoned variants apart.
 */
package com.galroto.gerrit.meta;

import com.google.common.collect.ImmutableSet;
import com.google.gerrit.reviewdb.client.Project;

public class GeneralDashboardConfig extends DashboardPropertiesConfig {

  /**
   * Immutable once built; the Builder's setters return the builder, so they chain and can be
   * called in any order.
   */
  public static class DashboardData {
    public static class Builder {
      private String titleFormat;
      private String sectionName;
      private String issuesStatus;

      public DashboardData build() {
        return new DashboardData(titleFormat, sectionName, issuesStatus);
      }

      public Builder setTitleFormat(String titleFormat) {
        this.titleFormat = titleFormat;
        return this;
      }

      public Builder setSectionName(String sectionName) {
        this.sectionName = sectionName;
        return this;
      }

      public Builder setIssuesStatus(String issuesStatus) {
        this.issuesStatus = issuesStatus;
        return this;
      }

    }

    public final String titleFormat;
    public final String sectionName;
    public final String issuesStatus;

    private DashboardData(String titleFormat, String sectionName,
        String issuesStatus) {
      this.titleFormat = titleFormat;
      this.sectionName = sectionName;
      this.issuesStatus = issuesStatus;
    }

    /**
     * titleFormat takes one %s; for example, "Merged Reviews in %s" with "Core" gives "Merged
     * Reviews in Core".
     */
    public String formatTitle(String title) {
      return String.format(titleFormat, title);
    }

    /**
     * For example, status "merged" and project "core" give "status:merged visibleto:core".
     */
    public String formatQuery(String gerritProjectName) {
      return String.format("status:%s %s", issuesStatus,
          DashboardPropertiesConfig.visibleTo(gerritProjectName));
    }
  }

  public GeneralDashboardConfig(Project.NameKey gerritProject, String title,
      DashboardData data) {
    // The formatted title also serves as the description, and foreach is null, so write removes
    // that key.
    super(data.formatTitle(title), data.formatTitle(title), null);
    ImmutableSet.Builder<Section> sections = ImmutableSet.builder();
    sections
        .add(new Section(data.sectionName, data.formatQuery(gerritProject.get())));
    setSections(sections.build());
  }
}
