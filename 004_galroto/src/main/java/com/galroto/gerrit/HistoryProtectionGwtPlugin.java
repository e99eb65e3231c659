/*
 * Registers this plugin's GWT web UI module under the name historyprotection_ui.
 */
package com.galroto.gerrit;

import com.google.gerrit.extensions.webui.GwtPlugin;

public class HistoryProtectionGwtPlugin extends GwtPlugin {
    public HistoryProtectionGwtPlugin() {
        super("historyprotection_ui");
    }
}
