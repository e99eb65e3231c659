package com.galroto.gerrit.client.notifications;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * This class represents configuration needed to be used to show UI.
 * 
 * 
 */
public class NotificationConfig extends JavaScriptObject {
    
    /**
     * These map to the JSON fields transport_id, title, ref_updates and history_protection, which must match
     * the server's field names.
     */
    public final native String getTransportId() /*-{ return this.transport_id }-*/;
    public final native String getTitle() /*-{ return this.title }-*/;
    public final native boolean getRefUpdates() /*-{return this.ref_updates;}-*/;
    public final native boolean getHistoryProtection() /*-{return this.history_protection;}-*/;
    
    public final native void setTransportId(String transportId) /*-{ this.transport_id = transportId }-*/;
    public final native void setTitle(String title) /*-{ this.title = title; }-*/;
    public final native void setRefUpdates(boolean refUpdates) /*-{this.ref_updates = refUpdates;}-*/;
    public final native void setHistoryProtection(boolean historyProtection) /*-{this.history_protection = historyProtection;}-*/;
    
    /**
     * Both flags start false; id and title stay unset until their setters are called.
     */
    public static native NotificationConfig create() /*-{ 
    return {'ref_updates': false, 'history_protection':false}; }-*/;
    
    /**
     * Instances come only from create() or from parsed JSON, never from new.
     */
    protected NotificationConfig() {
    }
 

}
