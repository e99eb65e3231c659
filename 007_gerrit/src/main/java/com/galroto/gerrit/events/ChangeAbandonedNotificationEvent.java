/*
 * Wraps a Gerrit change-abandoned event as a notification that can be turned into ORC review data.
 * Guice assisted injection supplies the identity provider and converter, and the caller passes
 * only the raw event through Factory. The parent constructor derives the project and user name
 * from the event's change and patch set.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.ChangeAbandonedToOrcReviewData;
import com.galroto.gerrit.transports.orc.OrcData;
import com.google.common.base.Optional;
import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.events.ChangeAbandonedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class ChangeAbandonedNotificationEvent extends PatchSetRelatedEvent<ChangeAbandonedEvent> {

    private ChangeAbandonedToOrcReviewData converter;

    public interface Factory {
        ChangeAbandonedNotificationEvent create(ChangeAbandonedEvent event);
    }

    @Inject
    ChangeAbandonedNotificationEvent(GerritPersonIdentProvider defaultGerritNameProvider,
                                     ChangeAbandonedToOrcReviewData converter,
                                     @Assisted ChangeAbandonedEvent event) {
        super(event, defaultGerritNameProvider);
        this.converter = converter;
    }

    @Override
    public Optional<OrcData> getOrcData() {
        // The converter is given this wrapper, not the raw event. A null result becomes
        // Optional.absent() rather than a null reference.
        return Optional.fromNullable(converter.apply(this));
    }
}
