/*
 * Counts events from the notifier bound with the RepoRefreshRun qualifier, using the shared
 * refresh counters unchanged.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.RepoRefreshRun;
import com.google.inject.Inject;

public class RepoRefreshStats extends AbstractRefreshStats {

  @Inject
  RepoRefreshStats(@RepoRefreshRun DroppingSchedulerNotifier firer) {
    super(firer);
  }
}
