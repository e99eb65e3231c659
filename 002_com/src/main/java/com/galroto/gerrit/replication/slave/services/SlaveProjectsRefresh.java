/*
 * SyncService whose run delegates entirely to RemoveDereplicatedProjects, so any exception from it
 * propagates out of doRun. SlaveServiceModule registers the nested Factory, and
 * SlaveProjectsRefreshService hands it to its base class.
 */
package com.galroto.gerrit.replication.slave.services;

import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.replication.slave.RemoveDereplicatedProjects;

import javax.inject.Inject;

/**
 * Cleans up de-replicated projects.
 */
public class SlaveProjectsRefresh extends SyncService {

  private final RemoveDereplicatedProjects dereplicatedProjectsRemover;

  @Inject
  SlaveProjectsRefresh(
      RemoveDereplicatedProjects dereplicatedProjectsRemover) {
    this.dereplicatedProjectsRemover = dereplicatedProjectsRemover;
  }

  @Override
  protected void doRun() throws Exception {
    dereplicatedProjectsRemover.run();
  }

  interface Factory extends SyncService.Factory<SlaveProjectsRefresh> {
  }

}
