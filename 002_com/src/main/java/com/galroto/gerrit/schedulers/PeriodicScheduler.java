package com.galroto.gerrit.schedulers;

/**
 * Interface for all periodic schedulers.
 * It contains basic logic to start and shut down schedulers.
 *
 */
public interface PeriodicScheduler {

    /**
     * Initial delay before the task starts.
     */
    int INITIAL_DELAY = 3;

    /**
     * Starts the scheduler.
     */
    void start();

    /**
     * Shuts down the scheduler.
     */
    void shutdown();
}
