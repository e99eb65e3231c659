/*
 * Wraps a Gerrit change-restored event for ORC review notification. Factory takes only the event,
 * and Guice supplies the other constructor arguments. The final converter field is set once and
 * reused on each getOrcData call.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.ChangeRestoredToOrcReviewData;
import com.galroto.gerrit.transports.orc.OrcData;
import com.google.common.base.Optional;
import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.events.ChangeRestoredEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class ChangeRestoredNotificationEvent extends PatchSetRelatedEvent<ChangeRestoredEvent> {

    private final ChangeRestoredToOrcReviewData converter;

    public interface Factory {
        ChangeRestoredNotificationEvent create(ChangeRestoredEvent event);
    }

    @Inject
    ChangeRestoredNotificationEvent(GerritPersonIdentProvider defaultGerritNameProvider,
                                    ChangeRestoredToOrcReviewData converter, @Assisted ChangeRestoredEvent event) {
        super(event, defaultGerritNameProvider);
        this.converter = converter;
    }

    @Override
    public Optional<OrcData> getOrcData() {
        // The converter works on this wrapper. A null result is turned into an absent Optional.
        return Optional.fromNullable(converter.apply(this));
    }
}
