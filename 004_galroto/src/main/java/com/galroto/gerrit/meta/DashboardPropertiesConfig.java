/*
 * Reads and writes one dashboard definition in a JGit Config. The "dashboard" section holds the
 * title, description and optional foreach, and each "section" subsection holds one query keyed by
 * its subsection name. read returns absent unless a title or description is present; otherwise it
 * builds an instance and attaches the sections it found. write puts the values back and replaces
 * every existing section subsection with the current ones. Sections must be set, by read or
 * setSections, before write is called, because write iterates them.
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
   * Not final and null until setSections runs; write dereferences it, so it must be set before
   * writing.
   */
  private Collection<Section> sections;

  /**
   * Identity is the subsection id alone: query takes no part in equals or hashCode, so two
   * sections with the same id and different queries collapse to one in a set.
   */
  static class Section {
    private final String id;
    private final String query;

    Section(final String id, final String query) {
      this.id = Preconditions.checkNotNull(id);
      this.query = query;
    }

    public String getId() {
      return id;
    }

    public String getQuery() {
      return query;
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
      return obj instanceof Section
          && Objects.equal(id, ((Section) obj).id);
    }
  }

  public static Optional<DashboardPropertiesConfig> read(
      final Config dashboardConfig) {
    final String title = dashboardConfig.getString(DASHBOARD, null,
        PROPERTY_TITLE);
    final String description = dashboardConfig.getString(DASHBOARD, null,
        PROPERTY_DESCRIPTION);
    // Either value alone is enough: a config with only a title is still read, and its description
    // is null.
    if (Strings.isNullOrEmpty(title) && Strings.isNullOrEmpty(description)) {
      return Optional.absent();
    }

    final String foreach = dashboardConfig.getString(DASHBOARD, null,
        PROPERTY_FOREACH);

    final DashboardPropertiesConfig dashboardMeta =
        new DashboardPropertiesConfig(title, description, foreach);
    final Set<String> sections = dashboardConfig
        .getSubsections(SECTION);
    final ImmutableSet.Builder<Section> metaSections = ImmutableSet
        .builder();
    // The query is null when a subsection has no query key; the section is still kept.
    for (final String section : sections) {
      metaSections.add(new Section(section, dashboardConfig.getString(
          SECTION, section, PROPERTY_QUERY)));
    }
    dashboardMeta.setSections(metaSections.build());

    return Optional.of(dashboardMeta);
  }

  /**
   * Builds a visibility search term, for example "p1" becomes "visibleto:p1".
   */
  protected static String visibleTo(final String projId) {
    return String.format("visibleto:%s", projId);
  }

  public DashboardPropertiesConfig(final String title,
      final String description, final String foreach) {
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

  public void setSections(final Collection<Section> sections) {
    this.sections = sections;
  }

  public void write(final Config dashboardConfig) {
    // Title and description are written unconditionally, even when one of them is null.
    dashboardConfig.setString(DASHBOARD, null, PROPERTY_TITLE, title);
    dashboardConfig.setString(DASHBOARD, null, PROPERTY_DESCRIPTION,
        description);
    // A null or empty foreach removes the key instead of writing an empty value.
    if (Strings.isNullOrEmpty(foreach)) {
      dashboardConfig.unset(DASHBOARD, null, PROPERTY_FOREACH);
    } else {
      dashboardConfig.setString(DASHBOARD, null, PROPERTY_FOREACH, foreach);
    }
    // Existing section subsections are removed first, so a section dropped from the collection
    // does not survive in the config.
    for (final String subSection : dashboardConfig.getSubsections(SECTION)) {
      dashboardConfig.unsetSection(SECTION, subSection);
    }
    for (final Section section : sections) {
      final String sectionId = section.getId();
      dashboardConfig.setString(SECTION, sectionId, PROPERTY_QUERY,
          section.getQuery());
    }

  }

}
