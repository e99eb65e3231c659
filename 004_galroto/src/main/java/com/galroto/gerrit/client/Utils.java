/*
 * Static holders created once through GWT.create: C gives Gerrit's own constants, and HPC and HPM
 * give the plugin's constants and messages.
 */
package com.galroto.gerrit.client;

import com.google.gerrit.client.GerritConstants;
import com.google.gwt.core.client.GWT;

/**
 * Holders for the generated constants and messages.
 */
public class Utils {

    public static final GerritConstants C = GWT.create(GerritConstants.class);

    public static final HistoryProtectionConstants HPC = GWT.create(HistoryProtectionConstants.class);
    public static final HistoryProtectionMessages HPM = GWT.create(HistoryProtectionMessages.class);
}
