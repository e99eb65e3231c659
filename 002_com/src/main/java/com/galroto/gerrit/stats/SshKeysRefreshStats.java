/*
 * Counts events from the notifier bound with the SshKeysRefreshRun qualifier, using the shared
 * refresh counters unchanged.
 */
package com.galroto.gerrit.stats;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SshKeysRefreshRun;
import com.google.inject.Inject;

public class SshKeysRefreshStats extends AbstractRefreshStats {

  @Inject
  SshKeysRefreshStats(@SshKeysRefreshRun DroppingSchedulerNotifier firer) {
    super(firer);
  }
}
