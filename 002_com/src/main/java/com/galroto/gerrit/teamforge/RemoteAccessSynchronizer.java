package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;

import java.util.concurrent.Semaphore;

import javax.inject.Singleton;

/**
 * Synchronize the access to the remote TeamForge server. This class limits the number of concurrent
 * access to the SOAP services. This class is used as a facade to hide a {@link Semaphore} object.
 */
@Singleton
class RemoteAccessSynchronizer {

    private final Semaphore semaphore;

    @Inject
    RemoteAccessSynchronizer(@ParallelRemoteCallLimit int limit) {
        // A fair semaphore grants permits in arrival order, so no waiting caller is passed over
        // indefinitely.
        this.semaphore = new Semaphore(limit, true);
    }

    void acquireSync() {
        // A thread interrupt does not end the wait. The thread still blocks until a permit frees
        // up.
        semaphore.acquireUninterruptibly();
    }

    void releaseSync() {
        // Call this exactly once per acquireSync. An extra release adds a permit beyond the limit,
        // and a missed one loses a permit for good.
        semaphore.release();
    }

}
