/*
 * Opens Gerrit git repositories by project name. An open failure is logged and turned into an
 * absent Optional instead of propagating the IOException.
 */
package com.galroto.gerrit.providers;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class GitRepositoryProvider {
  private static final Logger LOG = LoggerFactory.getLogger(GitRepositoryProvider.class);
  private final GitRepositoryManager repositoryManager;

  @Inject
  public GitRepositoryProvider(GitRepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  public Optional<Repository> getRepository(String project) {
    // The string form is parsed into a name key and handed to the key-based overload, so both
    // paths share the same error handling.
    Project.NameKey projectName = Project.NameKey.parse(project);
    return getRepository(projectName);
  }

  public Optional<Repository> getRepository(Project.NameKey projectName) {
    Repository repo;
    try {
      repo = repositoryManager.openRepository(projectName);
    } catch (IOException e) {
      String error = String.format("Exception was thrown while access to repo %s was performed", projectName.get());
      LOG.error(error, e);
      return Optional.absent();
    }
    // A present result holds the repository exactly as the manager opened it, handed on to the
    // caller.
    return Optional.of(repo);
  }
}
