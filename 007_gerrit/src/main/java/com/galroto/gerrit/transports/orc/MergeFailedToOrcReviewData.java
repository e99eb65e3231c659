/*
 * Converts merge-failed notifications into review data whose status stays open. The status text
 * names the submitter and, when available, the failure reason. The rest of the review data is
 * built by the base class from the injected transformer and date converter.
 */
package com.galroto.gerrit.transports.orc;

import static com.galroto.gerrit.transports.orc.PatchSetRealatedToOrcReviewData.formatUsernameAndEmail;

import com.galroto.gerrit.events.MergeFailedNotificationEvent;
import com.galroto.gerrit.transports.orc.OrcReviewData.Status;
import com.google.gerrit.server.events.MergeFailedEvent;
import com.google.inject.Inject;

/**
 * ReviewData transformer for merge failing events. The review stays open and the status
 * carries the submitter and the failure reason.
 *
 */
public class MergeFailedToOrcReviewData extends AbstractToOrcReviewData<MergeFailedNotificationEvent> {
  @Inject
  MergeFailedToOrcReviewData(
      PatchSetRealatedToOrcReviewData dataTransformer,
      GerritToOrcEventTimeConverter toOrcDateConverter) {
    super(dataTransformer, toOrcDateConverter);
  }

  @Override
  protected Status provideStatus(MergeFailedNotificationEvent event) {
    final MergeFailedEvent mergeFailedEvent = event.getEvent();
    // Example: the text is "Merge attempt performed by ", then the formatted submitter, then "
    // failed", then whatever getReasonIfAvailable returns for the reason.
    final StringBuilder reason = new StringBuilder("Merge attempt performed by ")
      .append(formatUsernameAndEmail(mergeFailedEvent.submitter))
      .append(" failed")
      .append(getReasonIfAvailable(mergeFailedEvent.reason));
    return new Status(Status.StatusType.open, reason.toString());
  }
}
