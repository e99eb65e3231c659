/*
 * Binds full sync on the slave to SlaveFullSync: create ignores its argument and asks the web
 * injector for a SlaveFullSync on each call.
 */
package com.galroto.gerrit.replication.slave.services;

import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.services.FullSyncService;
import com.google.inject.Inject;

public class SlaveFullSyncService implements FullSyncService {

  private final WebEnv syncEnv;

  @Inject
  SlaveFullSyncService(WebEnv syncEnv) {
    this.syncEnv = syncEnv;
  }

  @Override
  public SyncService create(String ignored) {
    return syncEnv.webInjector.getInstance(SlaveFullSync.class);
  }
}
