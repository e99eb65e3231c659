/*
 * Wraps a Gerrit patch-set-created event for ORC review notification. Factory takes only the
 * event, and Guice fills in the converter and identity provider.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.OrcData;
import com.galroto.gerrit.transports.orc.PatchSetCreateToOrcReviewData;
import com.google.common.base.Optional;
import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.events.PatchSetCreatedEvent;
import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

public class PatchSetCreatedNotificationEvent extends PatchSetRelatedEvent<PatchSetCreatedEvent> {

    private PatchSetCreateToOrcReviewData converter;

    public interface Factory {
        PatchSetCreatedNotificationEvent create(PatchSetCreatedEvent event);
    }

    /**
     * This uses javax.inject.Inject rather than Guice's annotation, and Guice honours both the
     * same way.
     */
    @Inject
    PatchSetCreatedNotificationEvent(GerritPersonIdentProvider defaultGerritNameProvider,
                                     PatchSetCreateToOrcReviewData converter,
                                     @Assisted PatchSetCreatedEvent event) {
        super(event, defaultGerritNameProvider);
        this.converter = converter;
    }

    @Override
    public Optional<OrcData> getOrcData() {
        // The converter is applied to this wrapper on each call. A null result becomes an absent
        // Optional.
        return Optional.fromNullable(converter.apply(this));
    }
}
