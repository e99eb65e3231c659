/*
 * Counts events from the notifier bound with the RoleRefreshRun qualifier, using the shared
 * refresh counters unchanged.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.RoleRefreshRun;
import com.google.inject.Inject;

public class RoleRefreshStats extends AbstractRefreshStats {

  @Inject
  RoleRefreshStats(@RoleRefreshRun DroppingSchedulerNotifier firer) {
    super(firer);
  }
}
