/*
 * Supplies an open status for published drafts, with a reason naming the uploader as formatted by
 * formatUsernameAndEmail. The base class adds the timestamp and the patch-set uploader's email.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.DraftPublishedNotificationEvent;
import com.google.gerrit.server.events.DraftPublishedEvent;
import com.google.inject.Inject;

/**
 * Simple provider of status for {@linkplain com.galroto.gerrit.events.DraftPublishedNotificationEvent}.
 */
public class DraftPublishedToOrcReviewData extends AbstractToOrcReviewData<DraftPublishedNotificationEvent> {

    @Inject
    DraftPublishedToOrcReviewData(PatchSetRealatedToOrcReviewData dataTransformer,
                                  GerritToOrcEventTimeConverter toOrcDateConverter) {
        super(dataTransformer, toOrcDateConverter);
    }

    @Override
    protected OrcReviewData.Status provideStatus(DraftPublishedNotificationEvent event) {
        // Only the uploader is reported; unlike abandon and restore events, no reason text is
        // added.
        StringBuilder reason = new StringBuilder("Draft published by ").append(
                PatchSetRealatedToOrcReviewData.formatUsernameAndEmail(event.getEvent().uploader.get()));

        return new OrcReviewData.Status(OrcReviewData.Status.StatusType.open, reason.toString());
    }
}
