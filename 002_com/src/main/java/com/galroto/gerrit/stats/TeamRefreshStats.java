/*
 * Counts events from the notifier bound with the TeamRefreshRun qualifier, using the shared
 * refresh counters unchanged.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.TeamRefreshRun;

import javax.inject.Inject;

public class TeamRefreshStats extends AbstractRefreshStats {

  @Inject
  TeamRefreshStats(@TeamRefreshRun DroppingSchedulerNotifier firer) {
    super(firer);
  }
}
