/*
 * Carries a TeamForgeRepoMetaData record into a Gerrit metadata update for one project's
 * repository. Instances come from the InternalFactory that Guice generates, and the record is read
 * back through getTfMetaData.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.eclipse.jgit.lib.Repository;

/**
 * Processes the persistence of an update to the TeamForgeRepoMetaData instance.
 * 
 */
class TeamForgeRepoMetaDataAccessor extends MetaDataUpdate {
  private final TeamForgeRepoMetaData tfMetaData;

  @Inject
  public TeamForgeRepoMetaDataAccessor(GitReferenceUpdated gitRef,
          @Assisted Project.NameKey projectName, @Assisted Repository db,
          @Assisted TeamForgeRepoMetaData metadata) {
    super(gitRef, projectName, db);
    // Keeps the record it is given rather than a copy.
    this.tfMetaData = metadata;
  }

  public TeamForgeRepoMetaData getTfMetaData() {
    return tfMetaData;
  }

  interface InternalFactory {
    TeamForgeRepoMetaDataAccessor create(
            Project.NameKey projectName,
            Repository db,
            TeamForgeRepoMetaData metadata);
  }
}
