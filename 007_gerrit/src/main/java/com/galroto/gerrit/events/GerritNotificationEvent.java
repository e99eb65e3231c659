/*
 * Holds the originating Gerrit event alongside the project and user names kept by the notification
 * base. Subclasses can then read the raw event's fields.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.NotificationEvent;
import com.google.gerrit.server.events.Event;

public class GerritNotificationEvent<T extends Event> extends NotificationEvent {

    protected final T event;

    protected GerritNotificationEvent(T event, String projectName, String username) {
        super(projectName, username);
        this.event = event;
    }

    public T getEvent() {
        return event;
    }
}
