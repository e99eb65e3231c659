/*
 * Defines a scheduler with a start call and a shutdown call.
 */
package com.galroto.gerrit.schedulers;

public interface PeriodicScheduler {
    void start();

    void shutdown();
}
