package com.galroto.gerrit.concurrency;

import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts one ExecutionService per request. A request whose params equal a pending one is dropped,
 * so equals and hashCode of Params define what counts as a duplicate.
 */
public class DroppingExecutor<T extends DroppingExecutor.Params> {
    private static final Logger LOG = LoggerFactory.getLogger(DroppingExecutor.class);

    private final ExecutorFactory<T> serviceFactory;
    private final SynchronizersFactory synchronizers;
    private final Set<Params> pending =
            Collections.synchronizedSet(Sets.<Params>newHashSet());

    @Inject
    DroppingExecutor(SynchronizersFactory synchronizers,
                     @Assisted ExecutorFactory<T> serviceFactory) {
        this.synchronizers = synchronizers;
        this.serviceFactory = serviceFactory;
    }

    /**
     * Enqueues the params in the pending list.
     * If it is already in the pending list this enqueue request gets dropped,
     * otherwise it is added to the pending list.
     *
     * @param params contains the parameters for the enqueued request.
     */
    public void enqueue(final T params) {
        // add returns false when equal params are already pending; that request is then dropped.
        if (pending.add(params)) {
            startService(params);
        }
    }

    private void startService(final T params) {
        final Object sync = synchronizers.get(params);
        // Equal params share a lock, so their runs never overlap. Removing them inside the lock
        // lets a request that arrives during a run wait and run afterwards.
        synchronized (sync) {
            try {
                pending.remove(params);
                final ExecutionService executionService = serviceFactory.create(params);
                executionService.startAsync();
            } catch (Exception e) {
                // Failures are logged and not passed back to the caller of enqueue.
                LOG.error("Exception was thrown", e);
            }
        }
    }

    public interface Params {
    }

    public interface Factory<T extends Params> {
        DroppingExecutor<T> create(ExecutorFactory<T> factory);
    }

    public interface ExecutorFactory<T> {
        ExecutionService create(T params);
    }
}
