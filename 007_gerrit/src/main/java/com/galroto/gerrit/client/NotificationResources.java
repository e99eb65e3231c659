package com.galroto.gerrit.client;

import com.google.gwt.resources.client.ClientBundle;

/**
 * Interface contains collection of constants connected with resources needed
 * for plugin.
 *
 */
public interface NotificationResources extends ClientBundle {

    /**
     * Notification interface CSS.
     * @return instance of {@link NotificationCss}
     */
    @Source("resources/notification.css")
    NotificationCss css();

}
