/*
 * Builds a metadata update for a project's TeamForge repository settings and stamps it as coming
 * from the site admin user. The factory's create opens the repository and sets the server identity
 * as author and committer; get() then overwrites both with the site admin user and sets the
 * message.
 */
package com.galroto.gerrit.meta;

import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.IdentifiedUser;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.errors.RepositoryNotFoundException;

public class TeamForgeConfigUpdateProvider {

  private final SiteAdminUserProvider siteAdminUserProvider;

  private final TeamForgeRepoConfigUpdate.Server tfRepoConfigFactory;

  @Inject
  TeamForgeConfigUpdateProvider(
      final TeamForgeRepoConfigUpdate.Server tfMetaDataFactory,
      final SiteAdminUserProvider siteAdminUserProvider) {
    this.tfRepoConfigFactory = tfMetaDataFactory;
    this.siteAdminUserProvider = siteAdminUserProvider;
  }

  /**
   * Must run after create, since create sets the server identity and this method replaces it. The
   * opened repository is handed to the returned update and is not closed here.
   */
  public TeamForgeRepoConfigUpdate get(Project.NameKey nameKey,
      final TeamForgeRepoConfig metadata, final String msg)
      throws RepositoryNotFoundException, IOException {
    TeamForgeRepoConfigUpdate dataUpdate =
        tfRepoConfigFactory.create(nameKey, metadata);

    IdentifiedUser user = siteAdminUserProvider.get();

    // The committer time is taken now, in the server's default time zone.
    dataUpdate.getCommitBuilder().setCommitter(
        user.newCommitterIdent(new Date(), TimeZone.getDefault()));
    dataUpdate.setAuthor(user);
    dataUpdate.setMessage(msg);
    return dataUpdate;
  }
}
