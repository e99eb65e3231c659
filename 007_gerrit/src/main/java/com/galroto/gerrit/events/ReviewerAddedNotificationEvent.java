/*
 * Wraps a Gerrit reviewer-added event for ORC review notification. The caller passes the event
 * through Factory, and Guice injects the converter and the identity provider. The parent fixes the
 * project and user at construction.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.OrcData;
import com.galroto.gerrit.transports.orc.ReviewerAddedToOrcReviewData;
import com.google.common.base.Optional;
import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.events.ReviewerAddedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class ReviewerAddedNotificationEvent extends PatchSetRelatedEvent<ReviewerAddedEvent> {

    private final ReviewerAddedToOrcReviewData converter;

    public interface Factory {
        ReviewerAddedNotificationEvent create(ReviewerAddedEvent event);
    }

    @Inject
    ReviewerAddedNotificationEvent(GerritPersonIdentProvider defaultGerritNameProvider,
                                   ReviewerAddedToOrcReviewData converter,
                                   @Assisted ReviewerAddedEvent event) {
        super(event, defaultGerritNameProvider);
        this.converter = converter;
    }

    @Override
    public Optional<OrcData> getOrcData() {
        // The converter gets this wrapper. A null result yields Optional.absent().
        return Optional.fromNullable(converter.apply(this));
    }
}
