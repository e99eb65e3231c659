/*
 * Builds a mapping update whose author, committer and message come from the caller and the site
 * admin user. It asks the Server for an update, which sets the server identity on the commit, and
 * then overwrites the committer and author with the site admin user and sets the message.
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

/**
 * Provides the necessary logic to update the TeamForgeGerritMappingMetaConfig instance. Uses the
 * site admin user to provide the committer and author info of the update.
 */
public class TeamForgeGerritMappingMetaConfigUpdateProvider {

  private final TeamForgeGerritMappingMetaConfigUpdate.Server teamForgeGerritMappingUpdateFactory;
  private final SiteAdminUserProvider siteAdminUserProvider;

  @Inject
  TeamForgeGerritMappingMetaConfigUpdateProvider(
      final TeamForgeGerritMappingMetaConfigUpdate.Server metaDataUpdateFactory,
      final SiteAdminUserProvider siteAdminUserProvider) {
    this.teamForgeGerritMappingUpdateFactory = metaDataUpdateFactory;
    this.siteAdminUserProvider = siteAdminUserProvider;
  }

  /**
   * Must run after the Server's create, because that call sets the server identity and the lines
   * below replace it. The returned update holds the opened repository and is ready to be passed to
   * a save.
   */
  public TeamForgeGerritMappingMetaConfigUpdate get(
      Project.NameKey nameKey,
      final TeamForgeGerritMappingMeta teamForgeGerritMappingMeta,
      final String msg) throws RepositoryNotFoundException, IOException {
    TeamForgeGerritMappingMetaConfigUpdate dataUpdate =
        teamForgeGerritMappingUpdateFactory.create(nameKey, teamForgeGerritMappingMeta);

    IdentifiedUser user = siteAdminUserProvider.get();

    // Committer time is the current time in the server's default time zone.
    dataUpdate.getCommitBuilder().setCommitter(
        user.newCommitterIdent(new Date(), TimeZone.getDefault()));
    dataUpdate.setAuthor(user);
    dataUpdate.setMessage(msg);
    return dataUpdate;
  }
}
