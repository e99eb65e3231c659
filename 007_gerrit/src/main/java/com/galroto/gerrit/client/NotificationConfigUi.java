/*
 * Registers the plugin's client screen for tokens matching "list/<project>". The loader decodes
 * the project name, titles the screen with it and shows a NotificationConfigWidget for it. The
 * widget loads data only when the name is non-empty, and tokens with an unexpected group count
 * show a not-found screen.
 */
package com.galroto.gerrit.client;

import com.galroto.gerrit.client.widgets.NotificationConfigWidget;
import com.google.common.base.Strings;
import com.google.gerrit.client.NotFoundScreen;
import com.google.gerrit.client.RpcStatusInitializer;
import com.google.gerrit.plugin.client.Plugin;
import com.google.gerrit.plugin.client.PluginEntryPoint;
import com.google.gerrit.plugin.client.screen.Screen;
import com.google.gwt.http.client.URL;

public class NotificationConfigUi extends PluginEntryPoint {
    
    /**
     * One capture group holds the URL-encoded project name, so a match yields two token groups:
     * the whole token and the name.
     */
    public static final String NOTIFICATIONS_TOKEN = "list/(.*)";
    
    @Override
    public void onPluginLoad() {
        // Initializes the RPC status handling before any screen makes REST calls.
        RpcStatusInitializer.init();
        final Plugin plugin = Plugin.get();
        plugin.screenRegex(NOTIFICATIONS_TOKEN, new Screen.EntryPoint() {
            @Override
            public void onLoad(final Screen screen) {
                if (screen.getTokenGroups() != 2) {
                    screen.add(new NotFoundScreen());
                } else {
                    // Group 1 is query-string encoded, so "my%2Fproj" becomes "my/proj" before use
                    // as title and widget project.
                    String projName = URL.decodeQueryString(screen.getToken(1));
                    screen.setTitle(projName);
                    final NotificationConfigWidget widget = new NotificationConfigWidget(plugin.getName(),projName);
                    screen.add(widget);
                    // A token like "list/" matches with an empty name; the widget is still added
                    // but never refreshed, so no request goes out for an empty project.
                    if(!Strings.isNullOrEmpty(projName)) {
                        widget.refresh();
                    }
                    screen.show();
                }
            }
        });
   
    }
    
}
