/*
 * Wraps a Gerrit draft-published event so it can be sent as ORC review data. The caller builds it
 * through Factory with only the event. Guice provides the converter and the server identity used
 * when the patch set has no uploader.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.DraftPublishedToOrcReviewData;
import com.galroto.gerrit.transports.orc.OrcData;
import com.google.common.base.Optional;
import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.events.DraftPublishedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class DraftPublishedNotificationEvent extends PatchSetRelatedEvent<DraftPublishedEvent> {

    private final DraftPublishedToOrcReviewData converter;

    public interface Factory {
        DraftPublishedNotificationEvent create(DraftPublishedEvent event);
    }

    @Inject
    DraftPublishedNotificationEvent(GerritPersonIdentProvider defaultGerritNameProvider,
                                    DraftPublishedToOrcReviewData converter,
                                    @Assisted DraftPublishedEvent event) {
        super(event, defaultGerritNameProvider);
        this.converter = converter;
    }

    @Override
    public Optional<OrcData> getOrcData() {
        // The conversion runs on every call. A null converter result comes back as an absent
        // Optional.
        return Optional.fromNullable(converter.apply(this));
    }
}
