/*
 * Supplies the status for change-restored events. The shared reason builder describes who restored
 * the change and why, and the status goes back to open because a restored change can be reviewed
 * again.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.ChangeRestoredNotificationEvent;
import com.google.gerrit.server.events.ChangeRestoredEvent;
import com.google.inject.Inject;

/**
 * Provide status for restored event.
 */
public class ChangeRestoredToOrcReviewData extends SimpleReasonBuilderToOrcReviewData
        <ChangeRestoredNotificationEvent> {

    @Inject
    ChangeRestoredToOrcReviewData(PatchSetRealatedToOrcReviewData dataTransformer,
                                  GerritToOrcEventTimeConverter toOrcDateConverter) {
        super(dataTransformer, toOrcDateConverter);
    }

    @Override
    protected OrcReviewData.Status provideStatus(ChangeRestoredNotificationEvent event) {
        ChangeRestoredEvent restoredEvent = event.getEvent();
        // The restorer account and the possibly empty reason text are passed with the verb
        // "restored".
        StringBuilder reason = buildSimpleReason("restored", restoredEvent.restorer.get(),
                restoredEvent.reason);
        return new OrcReviewData.Status(OrcReviewData.Status.StatusType.open, reason.toString());
    }
}
