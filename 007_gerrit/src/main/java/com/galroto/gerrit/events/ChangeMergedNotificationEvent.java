/*
 * Wraps a Gerrit change-merged event for ORC review notification. Callers create instances through
 * Factory with just the event. Guice injects the converter and the identity provider, which the
 * parent uses as the fallback user name.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.ChangeMergedToOrcReviewDate;
import com.galroto.gerrit.transports.orc.OrcData;
import com.google.common.base.Optional;
import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.events.ChangeMergedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class ChangeMergedNotificationEvent extends PatchSetRelatedEvent<ChangeMergedEvent> {

    private ChangeMergedToOrcReviewDate converter;

    public interface Factory {
        ChangeMergedNotificationEvent create(ChangeMergedEvent event);
    }

    @Inject
    ChangeMergedNotificationEvent(GerritPersonIdentProvider defaultGerritNameProvider,
                                  ChangeMergedToOrcReviewDate converter,
                                  @Assisted ChangeMergedEvent event) {
        super(event, defaultGerritNameProvider);
        this.converter = converter;
    }

    @Override
    public Optional<OrcData> getOrcData() {
        // A null from the converter yields an absent Optional, never a null return.
        return Optional.fromNullable(converter.apply(this));
    }
}
