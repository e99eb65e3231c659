/*
 * Guice module that registers the SlaveProjectsRefresh factory and makes SlaveFullSyncService the
 * implementation supplied whenever FullSyncService is injected.
 */
package com.galroto.gerrit.replication.slave.services;

import com.galroto.gerrit.services.FullSyncService;
import com.google.gerrit.extensions.config.FactoryModule;

public class SlaveServiceModule extends FactoryModule {
  @Override
  protected void configure() {
    factory(SlaveProjectsRefresh.Factory.class);
    bind(FullSyncService.class).to(SlaveFullSyncService.class);
  }
}
