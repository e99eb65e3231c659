/*
 * Plugin entry point that registers a screen for the rewrite-history URL, loads the project's
 * backup-ref data from the server and shows it as a table once the response arrives.
 */
package com.galroto.gerrit.client;

import com.galroto.gerrit.client.rewrites.RewriteResourceInfo;
import com.google.gerrit.client.NotFoundScreen;
import com.google.gerrit.client.RpcStatusInitializer;
import com.google.gerrit.client.rpc.GerritCallback;
import com.google.gerrit.plugin.client.Plugin;
import com.google.gerrit.plugin.client.PluginEntryPoint;
import com.google.gerrit.plugin.client.screen.Screen;
import com.google.gwt.http.client.URL;

public class HistoryProtection extends PluginEntryPoint {

    /**
     * Group 1 captures the URL-encoded project name, e.g. list/my%2Fproj gives my%2Fproj.
     */
    public static final String HISTORY_REWRITES_TOKEN = "list/(.*)";

    public void onPluginLoad() {
        RpcStatusInitializer.init();
        final Plugin plugin = Plugin.get();
        plugin.screenRegex(HISTORY_REWRITES_TOKEN, new Screen.EntryPoint() {
            @Override
            public void onLoad(final Screen screen) {
                // Two groups means the whole match plus the one capture; any other count shows the
                // not-found screen.
                if (screen.getTokenGroups() != 2) {
                    screen.add(new NotFoundScreen());
                    return;
                }
                // Decoding turns my%2Fproj into my/proj; that name becomes both the title and the
                // lookup key.
                final String projName = URL.decodeQueryString(screen.getToken(1));
                screen.setTitle(projName);
                RewriteResourceInfo.getForProject(plugin.getName(), projName,
                        new GerritCallback<RewriteResourceInfo>() {
                            @Override
                            public void onSuccess(final RewriteResourceInfo result) {
                                screen.add(new HistoryProtectionTable().getTable(result));
                                // Shown only after the table is added, so the screen is not
                                // displayed empty while the request is pending.
                                screen.show();
                            }
                        }
                );
            }
        });
    }
}
