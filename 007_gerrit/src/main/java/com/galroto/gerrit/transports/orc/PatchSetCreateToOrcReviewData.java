/*
 * Supplies only the status for patch-set-created events; the rest of the conversion is left to
 * AbstractToOrcReviewData with the injected transformer and time converter.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.PatchSetCreatedNotificationEvent;
import com.google.inject.Inject;

public class PatchSetCreateToOrcReviewData
    extends AbstractToOrcReviewData<PatchSetCreatedNotificationEvent> {
  @Inject
  PatchSetCreateToOrcReviewData(
      PatchSetRealatedToOrcReviewData dataTransformer,
      GerritToOrcEventTimeConverter toOrcDateConverter) {
    super(dataTransformer, toOrcDateConverter);
  }

  @Override
  protected OrcReviewData.Status provideStatus(PatchSetCreatedNotificationEvent event) {
    // The status is always open, and the message carries the patch set number; for example, 3
    // gives Patch set 3 created.
    return new OrcReviewData.Status(OrcReviewData.Status.StatusType.open,
        String.format("Patch set %s created",
            event.getEvent().patchSet.get().number));
  }
}
