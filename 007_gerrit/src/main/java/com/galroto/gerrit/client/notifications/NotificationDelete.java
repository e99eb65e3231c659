package com.galroto.gerrit.client.notifications;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Identifies the notification configuration to be deleted.
 * 
 * 
 */
public class NotificationDelete extends JavaScriptObject {
    
    public final native String getTransportId() /*-{ return this.transport_id }-*/;
    
    public final native void setTransportId(String transportId) /*-{ this.transport_id = transportId }-*/;
    
    /**
     * Starts empty; the transport ID is its only field and must be set before posting.
     */
    public static native NotificationDelete create() /*-{ 
    return {};
    }-*/;
    
    protected NotificationDelete() {
    }
 

}
