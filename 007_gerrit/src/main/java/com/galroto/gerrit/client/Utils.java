package com.galroto.gerrit.client;

import com.google.gwt.core.shared.GWT;

/**
 * Shared GWT-created instances of the plugin's messages and resources.
 */
public final class Utils {
      
    /**
     * Labels and messages to be displayed
     */
    public static final NotificationConfigMessages M = (NotificationConfigMessages) GWT
            .create(NotificationConfigMessages.class);
    
    /**
     * Resources needed to display UI.
     */
    public static final NotificationResources R = GWT
            .create(NotificationResources.class);
    
    /**
     * Holds only constants; not instantiable.
     */
    private Utils() {
    }

}
