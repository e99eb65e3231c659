/*
 * Turns a reviewer-added notification into ORC review data with an open status whose text names
 * the added reviewer. The base class does the rest of the conversion with the given transformer
 * and time converter.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.ReviewerAddedNotificationEvent;
import com.google.gerrit.server.events.ReviewerAddedEvent;
import com.google.inject.Inject;

public class ReviewerAddedToOrcReviewData
        extends AbstractToOrcReviewData<ReviewerAddedNotificationEvent> {

    @Inject
    ReviewerAddedToOrcReviewData(PatchSetRealatedToOrcReviewData dataTransformer,
                                 GerritToOrcEventTimeConverter toOrcDateConverter) {
        super(dataTransformer, toOrcDateConverter);
    }

    @Override
    protected OrcReviewData.Status provideStatus(ReviewerAddedNotificationEvent event) {
        ReviewerAddedEvent reviewerAdded = event.getEvent();
        // The reviewer's attributes are obtained through get() and formatted as username and email
        // inside "Reviewer ... was added".
        return new OrcReviewData.Status(OrcReviewData.Status.StatusType.open, String.format("Reviewer %s was added",
                PatchSetRealatedToOrcReviewData.formatUsernameAndEmail(reviewerAdded.reviewer.get())));
    }
}
