/*
 * Builds a dashboards meta config update for a project and dashboards config, with the resulting
 * commit authored and committed by the site administrator user. Each call asks the update factory
 * for a new update and sets its identity before returning it.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.meta.DashboardsConfig;
import com.galroto.gerrit.meta.DashboardsMetaConfigUpdate;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.IdentifiedUser;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.errors.RepositoryNotFoundException;

public class DashboardsMetaConfigUpdateProvider {

  private final SiteAdminUserProvider siteAdminUserProvider;

  private final DashboardsMetaConfigUpdate.Server updateFactory;

  @Inject
  DashboardsMetaConfigUpdateProvider(SiteAdminUserProvider siteAdminUserProvider,
                                     DashboardsMetaConfigUpdate.Server updateFactory) {
    this.siteAdminUserProvider = siteAdminUserProvider;
    this.updateFactory = updateFactory;
  }

  public DashboardsMetaConfigUpdate get(Project.NameKey name, DashboardsConfig dashboardsConfig)
      throws RepositoryNotFoundException, IOException {
    DashboardsMetaConfigUpdate update = updateFactory.create(name, dashboardsConfig);
    IdentifiedUser user = siteAdminUserProvider.get();
    // The committer time is taken when this call runs, in the server's default time zone. The
    // author is set separately from the same user on the next line.
    update.getCommitBuilder().setCommitter(user.newCommitterIdent(new Date(), TimeZone.getDefault()));
    update.setAuthor(user);
    return update;
  }
}
