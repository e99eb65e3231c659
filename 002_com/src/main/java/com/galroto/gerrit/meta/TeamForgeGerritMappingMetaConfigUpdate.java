/*
 * Carries a mapping value into a Gerrit metadata update for one project's repository. Guice
 * generates InternalFactory from the constructor, filling in the assisted project name, repository
 * and mapping value. Server wraps that factory: it opens the project's repository, creates the
 * update and sets the Gerrit server identity as author and committer. The mapping config reads the
 * mapping object back from the update through getXmlMapping.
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
 * Processes the persistence of an update to the <code>TeamForgeGerritMappingMeta</code> instance.
 */
public class TeamForgeGerritMappingMetaConfigUpdate extends MetaDataUpdate {

  private final TeamForgeGerritMappingMeta teamForgeGerritMappingMeta;

  interface InternalFactory {
    TeamForgeGerritMappingMetaConfigUpdate create(
        Project.NameKey projectName,
        Repository db,
        TeamForgeGerritMappingMeta teamForgeGerritMappingMeta);
  }

  public static class Server {

    private final InternalFactory factory;
    private final GitRepositoryManager mgr;
    private final Provider<PersonIdent> serverIdentProvider;

    @Inject
    Server(InternalFactory factory,
        GitRepositoryManager mgr,
        @GerritPersonIdent Provider<PersonIdent> serverIdentProvider) {
      this.serverIdentProvider = serverIdentProvider;
      this.factory = factory;
      this.mgr = mgr;
    }

    /**
     * Throws RepositoryNotFoundException when the project has no repository. The opened repository
     * is passed into the update and not closed here.
     */
    public TeamForgeGerritMappingMetaConfigUpdate create(
        Project.NameKey name,
        TeamForgeGerritMappingMeta teamForgeGerritMappingMeta)
        throws RepositoryNotFoundException, IOException {
      Repository db = mgr.openRepository(name);
      PersonIdent personIdent = serverIdentProvider.get();
      TeamForgeGerritMappingMetaConfigUpdate update =
          factory.create(name, db, teamForgeGerritMappingMeta);
      // The same server identity is set as author and committer; callers such as the provider may
      // overwrite these afterwards.
      update.getCommitBuilder().setAuthor(personIdent);
      update.getCommitBuilder().setCommitter(personIdent);
      return update;
    }
  }

  @Inject
  public TeamForgeGerritMappingMetaConfigUpdate(
      GitReferenceUpdated gitRefUpdated,
      @Assisted Project.NameKey projectName,
      @Assisted Repository db,
      @Assisted TeamForgeGerritMappingMeta teamForgeGerritMappingMeta) {
    // GitReferenceUpdated comes from the injector while the other three come from the factory
    // call.
    super(gitRefUpdated, projectName, db);
    this.teamForgeGerritMappingMeta = teamForgeGerritMappingMeta;
  }

  public TeamForgeGerritMappingMeta getXmlMapping() {
    return teamForgeGerritMappingMeta;
  }
}
