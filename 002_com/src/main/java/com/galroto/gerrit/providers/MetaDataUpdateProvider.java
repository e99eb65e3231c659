/*
 * Creates a metadata update for a project, committed and authored as the site administrator and
 * carrying the given commit message. Each call asks the factory for a new update, sets its
 * identity and message, and returns it to the caller.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.errors.RepositoryNotFoundException;

public class MetaDataUpdateProvider {
  private final MetaDataUpdate.Server metaDataUpdateFactory;
  private final SiteAdminUserProvider siteAdminUserProvider;

  @Inject
  MetaDataUpdateProvider(MetaDataUpdate.Server metaDataUpdateFactory, SiteAdminUserProvider siteAdminUserProvider) {
    this.metaDataUpdateFactory = metaDataUpdateFactory;
    this.siteAdminUserProvider = siteAdminUserProvider;
  }

  public MetaDataUpdate get(Project.NameKey projectNameKey, String msg)
      throws RepositoryNotFoundException, IOException {
    MetaDataUpdate dataUpdate = metaDataUpdateFactory.create(projectNameKey);
    IdentifiedUser user = siteAdminUserProvider.get();
    // The committer timestamp is the moment of this call, in the server's default time zone.
    dataUpdate.getCommitBuilder().setCommitter(user.newCommitterIdent(new Date(), TimeZone.getDefault()));
    dataUpdate.setAuthor(user);
    dataUpdate.setMessage(msg);
    return dataUpdate;
  }
}
