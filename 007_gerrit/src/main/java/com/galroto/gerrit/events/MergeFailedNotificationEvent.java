/*
 * Wraps a Gerrit merge-failed event for ORC review notification. Factory takes the event, and
 * Guice injects the converter and the identity provider used for the fallback user name. The
 * parent derives the project from the event's change.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.MergeFailedToOrcReviewData;
import com.galroto.gerrit.transports.orc.OrcData;
import com.google.common.base.Optional;
import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.events.MergeFailedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class MergeFailedNotificationEvent extends PatchSetRelatedEvent<MergeFailedEvent> {

    private final MergeFailedToOrcReviewData converter;

    public interface Factory {
        MergeFailedNotificationEvent create(MergeFailedEvent event);
    }

    @Inject
    MergeFailedNotificationEvent(GerritPersonIdentProvider defaultGerritNameProvider,
                                 MergeFailedToOrcReviewData converter,
                                 @Assisted MergeFailedEvent event) {
        super(event, defaultGerritNameProvider);
        this.converter = converter;
    }

    @Override
    public Optional<OrcData> getOrcData() {
        // The converter receives this wrapper. A null result is returned as Optional.absent().
        return Optional.fromNullable(converter.apply(this));
    }
}
