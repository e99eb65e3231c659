package com.galroto.gerrit.client.notifications;

import com.google.gwt.core.client.JsArray;

/**
 * String array that represent collection of strings which could be used for suggestions. 
 * 
 *
 */
public class NotificationNameSuggestionCollection extends JsArray<NotificationNameSuggestion> {
    
    /**
     * Only built from parsed JSON arrays; never created with new.
     */
    protected NotificationNameSuggestionCollection() {
    }

}
