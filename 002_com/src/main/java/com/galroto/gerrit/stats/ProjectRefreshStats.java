/*
 * Counts events from the notifier bound with the ProjectRefreshRun qualifier, using the shared
 * refresh counters unchanged.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.ProjectRefreshRun;
import com.google.inject.Inject;

public class ProjectRefreshStats extends AbstractRefreshStats {

  @Inject
  ProjectRefreshStats(@ProjectRefreshRun DroppingSchedulerNotifier firer) {
    super(firer);
  }
}
