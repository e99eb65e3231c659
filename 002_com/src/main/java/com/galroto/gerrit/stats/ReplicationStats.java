/*
 * Counts events from the notifier bound with the ReplicationStatusRun qualifier, using the shared
 * refresh counters unchanged.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.annotations.ReplicationStatusRun;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.google.inject.Inject;

public class ReplicationStats extends AbstractRefreshStats {

  @Inject
  ReplicationStats(@ReplicationStatusRun DroppingSchedulerNotifier firer) {
    super(firer);
  }
}
