/*
 * Supplies the status for change-abandoned events. The shared reason builder describes who
 * abandoned the change and any reason given, and the status is marked discarded. The timestamp,
 * creator email and the rest of the review data come from the base class.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.ChangeAbandonedNotificationEvent;
import com.google.gerrit.server.events.ChangeAbandonedEvent;
import com.google.inject.Inject;

/**
 * Provide status for abandoned event.
 */
public class ChangeAbandonedToOrcReviewData extends SimpleReasonBuilderToOrcReviewData
        <ChangeAbandonedNotificationEvent> {

    @Inject
    ChangeAbandonedToOrcReviewData(PatchSetRealatedToOrcReviewData dataTransformer,
                                   GerritToOrcEventTimeConverter toOrcDateConverter) {
        super(dataTransformer, toOrcDateConverter);
    }

    @Override
    protected OrcReviewData.Status provideStatus(ChangeAbandonedNotificationEvent event) {
        ChangeAbandonedEvent abandonedEvent = event.getEvent();
        // The abandoner account and the event's reason text, which may be null or empty, are
        // passed to buildSimpleReason with the verb "abandoned".
        StringBuilder reason = buildSimpleReason("abandoned", abandonedEvent.abandoner.get(),
                abandonedEvent.reason);
        return new OrcReviewData.Status(OrcReviewData.Status.StatusType.discarded, reason.toString());
    }
}
