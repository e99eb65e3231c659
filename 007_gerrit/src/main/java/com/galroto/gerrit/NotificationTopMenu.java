/*
 * Adds a Notifications item to Gerrit's Projects top menu. The item opens the plugin's list screen
 * for the current project in the same window.
 */
package com.galroto.gerrit;

import com.google.common.collect.Lists;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.extensions.client.GerritTopMenu;
import com.google.gerrit.extensions.client.MenuItem;
import com.google.gerrit.extensions.webui.TopMenu;
import com.google.inject.Inject;

import java.util.List;

public class NotificationTopMenu implements TopMenu {
  private final List<MenuEntry> entries;

  @Inject
  NotificationTopMenu(@PluginName String pluginName) {
    // ${projectName} stays literal here for Gerrit to fill in. For example, plugin name notify
    // gives #/x/notify/list/${projectName}.
    String url = "#/x/" + pluginName + "/list/${projectName}";
    entries = Lists.newArrayList(new MenuEntry(GerritTopMenu.PROJECTS,
        Lists.newArrayList(new MenuItem("Notifications", url, "_self"))));
  }

  @Override
  public List<MenuEntry> getEntries() {
    return entries;
  }
}
