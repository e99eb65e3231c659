/*
 * Builds a metadata update for a project's quality gate data and stamps it as coming from the site
 * admin user. The injected factory creates the update, then get() replaces the committer on its
 * commit builder, sets the author and sets the message, so the caller gets an update ready to hand
 * to a save.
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

public class QualityGateMetaConfigUpdateProvider {

  /**
   * Creates the update for a project name and quality gate value, before the user details are
   * applied.
   */
  private final QualityGateMetaConfigUpdate.Server qualityGateUpdateFactory;
  private final SiteAdminUserProvider siteAdminUserProvider;

  @Inject
  QualityGateMetaConfigUpdateProvider(
      final QualityGateMetaConfigUpdate.Server metaDataUpdateFactory,
      final SiteAdminUserProvider siteAdminUserProvider) {
    this.qualityGateUpdateFactory = metaDataUpdateFactory;
    this.siteAdminUserProvider = siteAdminUserProvider;
  }

  public QualityGateMetaConfigUpdate get(Project.NameKey nameKey,
      final QualityGateMeta qualityGateMeta, final String msg)
      throws RepositoryNotFoundException, IOException {
    QualityGateMetaConfigUpdate dataUpdate =
        qualityGateUpdateFactory.create(nameKey, qualityGateMeta);

    IdentifiedUser user = siteAdminUserProvider.get();

    // The committer identity is built from the site admin user at the current time in the server's
    // default time zone, and replaces whatever the factory put on the commit builder.
    dataUpdate.getCommitBuilder().setCommitter(
        user.newCommitterIdent(new Date(), TimeZone.getDefault()));
    dataUpdate.setAuthor(user);
    // The caller's message is set last and is used as given; it is not checked for null or empty
    // here.
    dataUpdate.setMessage(msg);
    return dataUpdate;
  }

}
