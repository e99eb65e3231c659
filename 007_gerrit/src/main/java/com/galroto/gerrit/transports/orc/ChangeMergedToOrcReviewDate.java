/*
 * Builds review data for merged changes with a submitted status that names the submitter. After
 * the data is built, it invalidates the merge-commit cache entries for that change.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.ChangeMergedNotificationEvent;
import com.google.gerrit.server.events.ChangeMergedEvent;
import com.google.inject.Inject;

/**
 * Transformer of {@linkplain ChangeMergedNotificationEvent} events to orc data.
 */
public class ChangeMergedToOrcReviewDate extends AbstractToOrcReviewData<ChangeMergedNotificationEvent> {

    private final MergeCommitsCache mergeCommitsCache;

    @Inject
    ChangeMergedToOrcReviewDate(PatchSetRealatedToOrcReviewData dataTransformer,
                                GerritToOrcEventTimeConverter toOrcDateConverter,
                                MergeCommitsCache mergeCommitsCache) {
        super(dataTransformer, toOrcDateConverter);
        this.mergeCommitsCache = mergeCommitsCache;
    }

    @Override
    public OrcReviewData apply(ChangeMergedNotificationEvent input) {
        OrcReviewData data = super.apply(input);
        // Runs only after super.apply has produced the data. It keys the invalidation by the
        // event's change key string.
        mergeCommitsCache.invalidateByChangeId(input.getEvent().getChangeKey().get());
        return data;
    }

    @Override
    protected OrcReviewData.Status provideStatus(ChangeMergedNotificationEvent event) {
        // The reason is "Change merged by " followed by the submitter as formatted by
        // formatUsernameAndEmail.
        return new OrcReviewData.Status(OrcReviewData.Status.StatusType.submitted, "Change merged by "
                + PatchSetRealatedToOrcReviewData.formatUsernameAndEmail(event.getEvent().submitter.get()));
    }
}
