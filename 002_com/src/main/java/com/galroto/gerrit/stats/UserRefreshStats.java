/*
 * Counts events from the notifier bound with the UserRefreshRun qualifier, using the shared
 * refresh counters unchanged.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.UserRefreshRun;
import com.google.inject.Inject;

public class UserRefreshStats extends AbstractRefreshStats {

  @Inject
  UserRefreshStats(@UserRefreshRun DroppingSchedulerNotifier firer) {
    super(firer);
  }
}
