/*
 * Passes each Gerrit ref-update event to HistoryGuard.protect and ignores every other event type.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.workers.HistoryGuard;
import com.google.gerrit.common.EventListener;
import com.google.gerrit.server.events.Event;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;

public class HistoryProtectionEventListener implements EventListener {

    private final HistoryGuard historyGuard;

    @Inject
    HistoryProtectionEventListener(final HistoryGuard historyGuard) {
        this.historyGuard = historyGuard;
    }

    @Override
    public void onEvent(final Event event) {

        // The instanceof check makes the cast below safe from ClassCastException.
        if (event instanceof RefUpdatedEvent) {
            historyGuard.protect((RefUpdatedEvent) event);
        }
    }
}
