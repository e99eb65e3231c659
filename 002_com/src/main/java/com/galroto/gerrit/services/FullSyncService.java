/*
 * Marker interface that adds nothing to the scheduler's service factory contract.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.concurrency.DroppingScheduler;

public interface FullSyncService extends DroppingScheduler.ServiceFactory {}
