/*
 * Carries a TeamForgeRepoConfig into a Gerrit metadata update for one project's repository. Guice
 * generates InternalFactory from the constructor. Server uses it to open the repository, create
 * the update and set the Gerrit server identity as both author and committer. The config class
 * reads and writes the held settings object through getTfRepoConfig.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;

/**
 * Processes the persistence of an update to the
 * <code>TeamForgeConfig</code> instance.
 */
public class TeamForgeRepoConfigUpdate extends MetaDataUpdate {
  /**
   * The same object the caller passed to create; loads write into it and saves read from it.
   */
  private final TeamForgeRepoConfig tfMetaData;

  @Inject
  public TeamForgeRepoConfigUpdate(GitReferenceUpdated gitRefUpdated,
      @Assisted Project.NameKey projectName, @Assisted Repository db,
      @Assisted TeamForgeRepoConfig tfMetaData) {
    super(gitRefUpdated, projectName, db);
    this.tfMetaData = tfMetaData;
  }

  public TeamForgeRepoConfig getTfRepoConfig() {
    return tfMetaData;
  }

  interface InternalFactory {
    TeamForgeRepoConfigUpdate create(
            Project.NameKey projectName,
            Repository db,
            TeamForgeRepoConfig tfMetaData);
  }

  public static class Server {

    private final InternalFactory factory;
    private final GitRepositoryManager mgr;
    private final Provider<PersonIdent> serverIdentProvider;

    @Inject
    Server(InternalFactory factory,
            GitRepositoryManager mgr,
            @GerritPersonIdent Provider<PersonIdent> serverIdentProvider) {
      this.mgr = mgr;
      this.factory = factory;
      this.serverIdentProvider = serverIdentProvider;
    }

    /**
     * Throws RepositoryNotFoundException when the project has no repository. The repository opened
     * here becomes part of the returned update and is not closed here.
     */
    public TeamForgeRepoConfigUpdate create(Project.NameKey name, TeamForgeRepoConfig metadata)
            throws RepositoryNotFoundException, IOException {
      Repository db = mgr.openRepository(name);
      PersonIdent Personident = serverIdentProvider.get();
      TeamForgeRepoConfigUpdate update = factory.create(name, db, metadata);
      // Author and committer both start as the server identity; a provider may replace them
      // afterwards.
      update.getCommitBuilder().setAuthor(Personident);
      update.getCommitBuilder().setCommitter(Personident);
      return update;
    }

  }
}
