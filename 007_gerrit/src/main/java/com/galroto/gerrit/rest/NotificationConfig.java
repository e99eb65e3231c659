/*
 * A REST data object for one notification configuration. The title is the only mutable field; it
 * starts as the transport id and is overwritten only with a viewable forum's title.
 */
package com.galroto.gerrit.rest;

public class NotificationConfig {
    public final String transportId;
    public final boolean refUpdates;
    public final boolean historyProtection;
    public String title;

    public NotificationConfig(String transportId, boolean refsUpdates, boolean historyProtection) {
        super();
        this.title = transportId;
        this.transportId = transportId;
        this.refUpdates = refsUpdates;
        this.historyProtection = historyProtection;
    }
}
