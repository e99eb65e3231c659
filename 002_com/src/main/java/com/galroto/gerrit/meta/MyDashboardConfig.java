/*
 * Default personal dashboard for a project, with title and description "My Reviews in" followed by
 * the title. It has three sections: open changes the user owns, open changes the user reviews but
 * does not own, and the user's changes closed within the last four weeks, capped at ten. Each
 * query is limited to the project by visibleTo.
 */
package com.galroto.gerrit.meta;

import com.google.common.collect.ImmutableSet;
import com.google.gerrit.reviewdb.client.Project;

public class MyDashboardConfig extends DashboardPropertiesConfig {

  private static final String TITLE_DESCR_FORMAT = "My Reviews in %s";

  public MyDashboardConfig(Project.NameKey gerritProject, String title) {
    super(String.format(TITLE_DESCR_FORMAT, title), String.format(TITLE_DESCR_FORMAT, title),
        null);
    String visibleTo = visibleTo(gerritProject.get());
    ImmutableSet.Builder<Section> sections = ImmutableSet.builder();
    sections.add(new Section("Outgoing reviews", "status:open owner:self "
        + visibleTo), new Section("Incoming reviews",
        "status:open -owner:self reviewer:self " + visibleTo), new Section(
        "Recently closed", "status:closed owner:self -age:4w limit:10 "
            + visibleTo));
    setSections(sections.build());
  }
}
