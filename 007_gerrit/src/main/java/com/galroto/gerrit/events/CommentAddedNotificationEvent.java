/*
 * Wraps a Gerrit comment-added event for ORC review notification. Instances come from Factory,
 * where Guice injects the converter and identity provider and the caller supplies the event.
 * Project and user are fixed by the parent at construction.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.CommentAddedToOrcReviewData;
import com.galroto.gerrit.transports.orc.OrcData;
import com.google.common.base.Optional;
import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.events.CommentAddedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class CommentAddedNotificationEvent extends PatchSetRelatedEvent<CommentAddedEvent> {

    private final CommentAddedToOrcReviewData converter;

    public interface Factory {
        CommentAddedNotificationEvent create(CommentAddedEvent event);
    }

    @Inject
    CommentAddedNotificationEvent(GerritPersonIdentProvider defaultGerritNameProvider,
                                  CommentAddedToOrcReviewData converter,
                                  @Assisted CommentAddedEvent event) {
        super(event, defaultGerritNameProvider);
        this.converter = converter;
    }

    @Override
    public Optional<OrcData> getOrcData() {
        // The wrapper, not the bare event, is handed to the converter, and a null result maps to
        // Optional.absent().
        return Optional.fromNullable(converter.apply(this));
    }
}
