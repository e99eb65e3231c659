package com.galroto.gerrit.client.notifications;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Contains name for the suggestion as well as ID.
 * 
 *
 */
public class NotificationNameSuggestion extends JavaScriptObject {

    /**
     * Read from the id and title fields of each suggestion in the response.
     */
    public final native String getId()/*-{return this.id;}-*/;
    public final native String getTitle()/*-{return this.title;}-*/;
    
    protected NotificationNameSuggestion() {
    }
 
}
