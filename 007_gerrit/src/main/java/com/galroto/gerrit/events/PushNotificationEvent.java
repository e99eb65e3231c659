/*
 * Wraps a Gerrit ref-updated event as a notification. The project comes from the ref update, and
 * the user comes from the submitter, falling back to the server identity's name when there is
 * none. The ref update is exposed as the push command.
 */
package com.galroto.gerrit.events;

import com.google.gerrit.server.GerritPersonIdentProvider;
import com.google.gerrit.server.data.RefUpdateAttribute;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class PushNotificationEvent extends GerritNotificationEvent<RefUpdatedEvent> {

    public interface Factory {
        PushNotificationEvent create(RefUpdatedEvent event);
    }

    @Inject
    protected PushNotificationEvent(GerritPersonIdentProvider defaultGerritNameProvider,
                                    @Assisted RefUpdatedEvent event) {
        super(event, event.refUpdate.get().project, event.submitter != null
                ? event.submitter.get().username : defaultGerritNameProvider.get().getName());
    }

    public RefUpdateAttribute getCommand() {
        // Returns the same ref update attribute that supplied the project name, fetched again from
        // the supplier.
        return event.refUpdate.get();
    }
}
