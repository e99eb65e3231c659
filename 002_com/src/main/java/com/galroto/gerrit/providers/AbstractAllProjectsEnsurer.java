/*
 * Template for adding one group's access section to the All-Projects configuration. ensure asks
 * the subclass for the group, wraps it in a configurator, and passes that to a
 * ProjectConfigurationChanger that was bound to All-Projects at construction. The changer then
 * calls back into configure, getCommitMessage and getIdent. Subclasses supply the group, the
 * section to add, the commit message and the error logging. configure merges the new section with
 * the sections already present.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.meta.ProjectConfigurationChanger;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gerrit.common.ProjectAccessUtil;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.server.config.AllProjectsName;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.git.ProjectConfig;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.PersonIdent;

public abstract class AbstractAllProjectsEnsurer {
  private final AllProjectsName allProjectsName;
  private final PersonIdent serverIdent;
  private final ProjectConfigurationChanger configChanger;

  protected AbstractAllProjectsEnsurer(AllProjectsNameProvider allProjectsNameProvider,
                                       ProjectConfigurationChanger.Factory configChangerFactory,
                                       PersonIdent serverIdent) {
    this.serverIdent = serverIdent;
    this.allProjectsName = allProjectsNameProvider.get();
    // The changer is created once for All-Projects, so every ensure call edits that same project.
    this.configChanger = configChangerFactory.create(allProjectsName);
  }

  public void ensure() {
    GroupReference group = createGroupReference();
    try {
      ProjectConfigurationChanger.Configurator configurator =
          new AccessSectionConfigurator(group, serverIdent);
      configChanger.configure(configurator);
    } catch (ConfigInvalidException | IOException e) {
      logEnsureError(allProjectsName.get(), group, e);
    }
  }

  protected abstract GroupReference createGroupReference();

  protected abstract AccessSection createAccessSection(ProjectConfig config,
                                                       GroupReference group);

  protected abstract String formatCommitMessage(GroupReference group);

  protected abstract void logEnsureError(String projectName, GroupReference admins,
                                         Exception e);

  private void mergeConfiguration(ProjectConfig config,
                                  List<AccessSection> additionalSections, Iterable<AccessSection> existingSections) {
    // The additional sections come before the existing ones in the list passed to mergeSections.
    // Each section in the merged result is then written back with config.replace.
    List<AccessSection> mergedSections =
        ProjectAccessUtil.mergeSections(Lists.newArrayList(Iterables.concat(additionalSections, existingSections)));

    for (AccessSection section : mergedSections) {
      config.replace(section);
    }
  }

  private class AccessSectionConfigurator implements ProjectConfigurationChanger.Configurator {
    private final GroupReference group;
    private final PersonIdent ident;

    AccessSectionConfigurator(GroupReference group, PersonIdent indent) {
      this.group = group;
      this.ident = indent;
    }

    @Override
    public void configure(ProjectConfig project) throws IOException {
      AccessSection section =
          createAccessSection(project, group);
      // The single new section is merged against the current access sections of the config being
      // changed.
      mergeConfiguration(project, ImmutableList.of(section), project.getAccessSections());
    }

    @Override
    public String getCommitMessage() {
      return formatCommitMessage(group);
    }

    @Override
    public PersonIdent getIdent() {
      return this.ident;
    }
  }
}
