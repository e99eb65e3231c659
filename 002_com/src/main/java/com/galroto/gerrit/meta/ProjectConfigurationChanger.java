/*
 * Applies a caller-supplied change to a project's Gerrit ProjectConfig and commits it. configure
 * opens the repository and builds a metadata update that carries the configurator's identity and
 * message. It then reads the current ProjectConfig, lets the configurator modify it and commits
 * the result. The Configurator supplies all three: the edit, the commit message and the identity.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;

public class ProjectConfigurationChanger {
  public interface Factory {
    ProjectConfigurationChanger create(Project.NameKey project);
  }

  private final GitRepositoryManager mgr;
  private final Project.NameKey project;

  @Inject
  ProjectConfigurationChanger(GitRepositoryManager mgr,
      @Assisted Project.NameKey project) {
    this.mgr = mgr;
    this.project = project;
  }

  public interface Configurator {
    void configure(ProjectConfig config) throws IOException;

    String getCommitMessage();

    PersonIdent getIdent();
  }

  public void configure(Configurator configurator) throws IOException,
      ConfigInvalidException {
    // try-with-resources closes the repository after the commit or on any exception. That includes
    // an exception thrown by the configurator, in which case nothing is committed.
    try (Repository git = mgr.openRepository(project)) {
      MetaDataUpdate refsMetaUpdate = getMetaData(git, configurator);
      ProjectConfig config = ProjectConfig.read(refsMetaUpdate);
      configurator.configure(config);
      config.commit(refsMetaUpdate);
    }
  }

  private MetaDataUpdate getMetaData(Repository git, Configurator configurator) {
    // GitReferenceUpdated.DISABLED means this update fires no ref-updated events.
    MetaDataUpdate md = new MetaDataUpdate(GitReferenceUpdated.DISABLED, project, git);
    PersonIdent ident = configurator.getIdent();
    md.getCommitBuilder().setAuthor(ident);
    md.getCommitBuilder().setCommitter(ident);
    md.setMessage(configurator.getCommitMessage());
    return md;
  }
}
