/*
 * Adds one "History Rewrites" item under Gerrit's Projects top menu, linking to this plugin's list
 * screen.
 */
package com.galroto.gerrit;

import com.google.common.collect.Lists;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.extensions.client.GerritTopMenu;
import com.google.gerrit.extensions.client.MenuItem;
import com.google.gerrit.extensions.webui.TopMenu;
import com.google.inject.Inject;

import java.util.List;

public class HistoryProtectionTopMenu implements TopMenu {
    private final List<MenuEntry> entries;

    @Inject
    HistoryProtectionTopMenu(@PluginName String pluginName) {
        // The ${projectName} placeholder is kept literally in the string; for plugin name hp the
        // link is #/x/hp/list/${projectName}.
        String url = "#/x/" + pluginName + "/list/${projectName}";
        // Built once, so every getEntries call returns the same list.
        entries = Lists.newArrayList(new MenuEntry(
                GerritTopMenu.PROJECTS,
                Lists.newArrayList(
                        new MenuItem("History Rewrites", url, "_self")
        )));
    }

    @Override
    public List<MenuEntry> getEntries() {
        return entries;
    }

}
