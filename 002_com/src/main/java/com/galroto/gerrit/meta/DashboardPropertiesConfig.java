/*
 * Converts one dashboard's settings between a JGit Config and plain values: a title, a
 * description, an optional foreach clause and a set of named sections, each holding a query. read
 * pulls the "dashboard" keys and every "section" subsection out of a Config, and write puts the
 * same values back. Subclasses supply default values through the constructor and setSections, so
 * sections must be set before write is called.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

import org.eclipse.jgit.lib.Config;

public class DashboardPropertiesConfig {
  private static final String DASHBOARD = "dashboard";
  private static final String SECTION = "section";
  private static final String PROPERTY_TITLE = "title";
  private static final String PROPERTY_DESCRIPTION = "description";
  private static final String PROPERTY_FOREACH = "foreach";
  private static final String PROPERTY_QUERY = "query";

  private final String title;
  private final String description;
  private final String foreach;
  /**
   * Not final because it is set after construction, by read or by a subclass constructor; write
   * iterates over it, so it must not be null by then.
   */
  private Collection<Section> sections;
  
  /**
   * One "section" subsection of the config: the subsection name is the id, and the query comes
   * from its query key, which is null when that key is absent.
   */
  static class Section {
    private final String id;
    private final String query;

    Section(String id, String query) {
      this.id = Preconditions.checkNotNull(id);
      this.query = query;
    }

    public String getId() {
      return id;
    }

    public String getQuery() {
      return query;
    }

    /**
     * Hash and equality use only the id, so two sections with the same id count as one in a set,
     * and ImmutableSet.Builder keeps the first one added.
     */
    @Override
    public int hashCode() {
      return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof Section
          && Objects.equal(id, ((Section) obj).id);
    }
  }

  /**
   * Returns absent when both title and description are null or empty, as for an empty file, so
   * callers can substitute a default; otherwise foreach and the sections are read whether or not
   * they are set.
   */
  public static Optional<DashboardPropertiesConfig> read(Config dashboardConfig) {
    String title = dashboardConfig.getString(DASHBOARD, null, PROPERTY_TITLE);
    String description =
        dashboardConfig.getString(DASHBOARD, null, PROPERTY_DESCRIPTION);
    String foreach = dashboardConfig.getString(DASHBOARD, null, PROPERTY_FOREACH);
    if (Strings.isNullOrEmpty(title) && Strings.isNullOrEmpty(description)) {
      return Optional.absent();
    }
    DashboardPropertiesConfig dashboardMeta = new DashboardPropertiesConfig(title, description, foreach);
    Set<String> sections = dashboardConfig.getSubsections(SECTION);
    ImmutableSet.Builder<Section> metaSections = ImmutableSet.builder();
    for (String section : sections) {
      metaSections.add(new Section(section, dashboardConfig.getString(SECTION,
          section, PROPERTY_QUERY)));
    }
    dashboardMeta.setSections(metaSections.build());
    return Optional.of(dashboardMeta);
  }

  /**
   * Builds the operator that limits a query to one project; for example, "foo" gives
   * "visibleto:foo".
   */
  protected static String visibleTo(String projId) {
    return String.format("visibleto:%s", projId);
  }
    
  public DashboardPropertiesConfig(String title, String description, String foreach) {
    this.title = title;
    this.description = description;
    this.foreach = foreach;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getForeach() {
    return foreach;
  }

  public Collection<Section> getSections() {
    return sections;
  }

  public void setSections(Collection<Section> sections) {
    this.sections = sections;
  }

  public void write(Config dashboardConfig) {
    dashboardConfig.setString(DASHBOARD, null, PROPERTY_TITLE, title);
    dashboardConfig.setString(DASHBOARD, null, PROPERTY_DESCRIPTION,
        description);
    // An empty or null foreach removes the key instead of leaving a blank value.
    if (Strings.isNullOrEmpty(foreach)) {
      dashboardConfig.unset(DASHBOARD, null, PROPERTY_FOREACH);
    } else {
      dashboardConfig.setString(DASHBOARD, null, PROPERTY_FOREACH,
          foreach);
    }
    // Every existing section is removed first, so sections missing from the collection do not
    // survive the write.
    for (String subSection : dashboardConfig.getSubsections(SECTION)) {
      dashboardConfig.unsetSection(SECTION, subSection);
    }
    for (Section section: sections) {
      String sectionId = section.getId();
      dashboardConfig.setString(SECTION, sectionId, PROPERTY_QUERY,
          section.getQuery());
    }
  }
}
