/*
 * A Gerrit metadata update that also carries the DashboardsConfig being loaded or saved, so
 * DashboardsMetaConfig can reach it from onLoad and onSave. The nested Server opens the project
 * repository, creates the update through the assisted factory and stamps it with the server
 * identity.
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

public class DashboardsMetaConfigUpdate extends MetaDataUpdate {

  /**
   * Assisted factory bound in DashboardsMetaModule; the GitReferenceUpdated argument is injected
   * rather than passed in.
   */
  interface Factory {
    DashboardsMetaConfigUpdate create(Project.NameKey projectName,
        Repository db, DashboardsConfig dashboardsConfig);
  }

  public static class Server {
    private final Factory factory;
    private final GitRepositoryManager mgr;
    private final Provider<PersonIdent> serverIdentProvider;

    @Inject
    Server(Factory factory, GitRepositoryManager mgr,
        @GerritPersonIdent Provider<PersonIdent> serverIdentProvider) {
      this.mgr = mgr;
      this.factory = factory;
      this.serverIdentProvider = serverIdentProvider;
    }

    /**
     * Throws RepositoryNotFoundException when the project has no repository. The opened repository
     * is handed to the update and is not closed here.
     */
    public DashboardsMetaConfigUpdate create(Project.NameKey name,
        DashboardsConfig dashboardsConfig)
        throws RepositoryNotFoundException, IOException {
      Repository db = mgr.openRepository(name);
      PersonIdent personIdent = serverIdentProvider.get();
      DashboardsMetaConfigUpdate update = factory.create(name, db, dashboardsConfig);
      // Author and committer are the same server identity, fetched once per update.
      update.getCommitBuilder().setAuthor(personIdent);
      update.getCommitBuilder().setCommitter(personIdent);
      return update;
    }
  }

  /**
   * Shared with DashboardsMetaConfig: onLoad fills its four dashboards and onSave reads them back.
   */
  private final DashboardsConfig dashboardsConfig;

  @Inject
  public DashboardsMetaConfigUpdate(
      GitReferenceUpdated gitRefUpdated,
      @Assisted Project.NameKey projectName,
      @Assisted Repository db,
      @Assisted DashboardsConfig dashboardsConfig) {
      super(gitRefUpdated, projectName, db);
    this.dashboardsConfig = dashboardsConfig;
  }

  public DashboardsConfig getDashboardsConfig() {
    return dashboardsConfig;
  }

}
