/*
 * Shared base for patch-set events, fixing their queue to REVIEW and deriving the project and user
 * from the wrapped event.
 */
package com.galroto.gerrit.events;

import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.events.PatchSetEvent;

public abstract class PatchSetRelatedEvent<T extends PatchSetEvent>
        extends ChangeNotificationEvent<T> implements OrcEvent {

    protected PatchSetRelatedEvent(T event, GerritPersonIdentProvider defaultGerritNameProvider) {
        // The user is the uploader's username, or the server identity's name when there is no
        // uploader. Both the change and patchSet suppliers must be present, or construction fails.
        super(event, event.change.get().project, event.patchSet.get().uploader != null
                ? event.patchSet.get().uploader.username
                : defaultGerritNameProvider.get().getName());
    }

    @Override
    public QueueType getQueueType() {
        return QueueType.REVIEW;
    }

    @Override
    public String getProjectName() {
        // The project is re-read from the event on each call.
        return event.change.get().project;
    }
}
