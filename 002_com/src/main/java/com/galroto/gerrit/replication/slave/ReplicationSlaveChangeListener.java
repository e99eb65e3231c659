/*
 * Listens to Gerrit events and, for each ref-update event, asks InternalGroupRestorer to restore
 * internal groups for that event; every other event type is ignored.
 */
package com.galroto.gerrit.replication.slave;

import com.google.gerrit.common.EventListener;
import com.google.gerrit.server.events.Event;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Restores internal groups whenever a ref is updated.
 *
 */
@Singleton
class ReplicationSlaveChangeListener implements EventListener {

    private final InternalGroupRestorer internalGroupRestorer;

    @Inject
    ReplicationSlaveChangeListener(InternalGroupRestorer internalGroupRestorer) {
        this.internalGroupRestorer = internalGroupRestorer;
    }

    @Override
    public void onEvent(Event event) {
        // The instanceof test filters the events and guarantees that the cast below succeeds.
        if (event instanceof RefUpdatedEvent) {
            internalGroupRestorer.restore((RefUpdatedEvent) event);
        }
    }
}
