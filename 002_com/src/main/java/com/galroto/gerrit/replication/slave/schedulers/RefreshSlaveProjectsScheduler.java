/*
 * Singleton DroppingScheduler named "RefreshSlaveProjects". It passes its base class the
 * SlaveProjectsRefreshService, the notifier bound with @ProjectRefreshRun, and the shared
 * synchronizers factory. Within an injector, every injection point receives this one instance.
 */
package com.galroto.gerrit.replication.slave.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.ProjectRefreshRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.replication.slave.services.SlaveProjectsRefreshService;
import com.google.inject.Singleton;

import javax.inject.Inject;

@Singleton
public class RefreshSlaveProjectsScheduler extends DroppingScheduler {
  @Inject
  public RefreshSlaveProjectsScheduler(
      @ProjectRefreshRun DroppingSchedulerNotifier notifier,
      SlaveProjectsRefreshService service,
      SynchronizersFactory synchronizers) {
    super(notifier, "RefreshSlaveProjects", service, synchronizers);
  }
}
