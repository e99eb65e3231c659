/*
 * Abstract base for notifications built from Gerrit change events. It passes the event, project
 * name and user name straight to the generic base.
 */
package com.galroto.gerrit.events;

import com.google.gerrit.server.events.ChangeEvent;

public abstract class ChangeNotificationEvent<T extends ChangeEvent> extends GerritNotificationEvent<T> {

    protected ChangeNotificationEvent(T event, String projectName, String username) {
        super(event, projectName, username);
    }
}
