/*
 * Registers one DroppingSchedulerNotifier for each kind of scheduled run, each keyed by its run
 * annotation, and gathers them all into one DynamicSet so that code walking the set sees every
 * run's notifier.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ReplicationStatusRun;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.FullSyncRun;
import com.galroto.gerrit.concurrency.ProjectRefreshRun;
import com.galroto.gerrit.concurrency.RepoRefreshRun;
import com.galroto.gerrit.concurrency.RoleRefreshRun;
import com.galroto.gerrit.concurrency.SshKeysRefreshRun;
import com.galroto.gerrit.concurrency.TeamRefreshRun;
import com.galroto.gerrit.concurrency.UserGroupRefreshRun;
import com.galroto.gerrit.concurrency.UserRefreshRun;
import com.google.gerrit.extensions.registration.DynamicSet;

public class NotificationStatsModule extends DynamicSetModule {

  @Override
  protected void configure() {
    // Declares the set type first; each call below then adds one member to it, nine in all.
    DynamicSet.setOf(binder(), DroppingSchedulerNotifier.class);
    bindDroppingSchedulerNotifier(FullSyncRun.class);
    bindDroppingSchedulerNotifier(RepoRefreshRun.class);
    bindDroppingSchedulerNotifier(RoleRefreshRun.class);
    bindDroppingSchedulerNotifier(UserRefreshRun.class);
    bindDroppingSchedulerNotifier(SshKeysRefreshRun.class);
    bindDroppingSchedulerNotifier(UserGroupRefreshRun.class);
    bindDroppingSchedulerNotifier(ProjectRefreshRun.class);
    bindDroppingSchedulerNotifier(ReplicationStatusRun.class);
    bindDroppingSchedulerNotifier(TeamRefreshRun.class);
   }
}
