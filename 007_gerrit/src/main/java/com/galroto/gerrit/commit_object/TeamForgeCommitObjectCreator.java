/*
 * Routes two kinds of events into GerritRevUpdatesCacheHandler. Direct pushes are passed through
 * unchanged. Merged changes are first turned into a commit specification and, when one is
 * produced, repackaged as a synthetic ref update flagged as coming from a change merge.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.teamforge.PrivateApi;
import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.gerrit.server.data.RefUpdateAttribute;
import com.google.gerrit.server.events.ChangeMergedEvent;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeCommitObjectCreator {
    private final GerritSubmitTransformer submitTransformer;
    private final GerritRevUpdatesCacheHandler updatesCacheHandler;


    @Inject
    TeamForgeCommitObjectCreator(GerritSubmitTransformer submitTransformer, GerritRevUpdatesCacheHandler updatesCacheHandler) {
        this.submitTransformer = submitTransformer;
        this.updatesCacheHandler = updatesCacheHandler;
    }

    public void handleDirectPush(RefUpdatedEvent event) {
        updatesCacheHandler.handleUpdateEvent(event);
    }

    public void handleGerritSubmit(ChangeMergedEvent gerritEvent) {
        // Absent when the revision is already cached or any step fails, and in that case nothing
        // is handed on.
        Optional<PrivateApi.CommitSpecification> tfCommit = submitTransformer.transform(gerritEvent);
        if (tfCommit.isPresent()) {
            // Builds a synthetic ref update: newRev is the spec's commitId, oldRev its parentId,
            // and the project and ref name come from the change, with the branch used as given.
            RefUpdatedEvent updateEvent = new RefUpdatedEvent();
            updateEvent.refUpdate = Suppliers.ofInstance(new RefUpdateAttribute());
            updateEvent.refUpdate.get().newRev = tfCommit.get().commitId;
            updateEvent.refUpdate.get().oldRev = tfCommit.get().parentId;
            updateEvent.refUpdate.get().project = gerritEvent.change.get().project;
            updateEvent.refUpdate.get().refName = gerritEvent.change.get().branch;

            // Only the username is filled in, so the stored snapshot has a null name and email.
            updateEvent.submitter = Suppliers.ofInstance(new AccountAttribute());
            updateEvent.submitter.get().username = tfCommit.get().author;

            // The true flag marks the snapshot as coming from a change merge rather than a direct
            // push.
            updatesCacheHandler.handleUpdateEvent(
                    new GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent(updateEvent, true));
        }
    }
}
