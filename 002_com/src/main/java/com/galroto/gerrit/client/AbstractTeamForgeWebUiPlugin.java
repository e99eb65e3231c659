package com.galroto.gerrit.client;

import com.google.gerrit.plugin.client.PluginEntryPoint;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;

import java.util.Collection;

/**
 * Base entry point for a Gerrit UI plugin. On load, and on every later history change, it routes
 * the history token to its extensions: each one that accepts the token is displayed and every
 * other one is hidden.
 */
public abstract class AbstractTeamForgeWebUiPlugin extends
        PluginEntryPoint {

    private Collection<GerritUiExtension> extensions;

    protected Element topMenu;

    @Override
    public void onPluginLoad() {
        // ensure all CSS styles from CommonCss are attached to DOM
        CommonUtils.R.css().ensureInjected();

        ensureExtensionInjected();

        topMenu = Document.get().getElementById("gerrit_topmenu");

        // Extensions must be set before the hook is added and before the first onHistoryChange
        // call, because both iterate over them.
        extensions = getExtensions();

        addHistoryHook(this);
        // This first dispatch shows the screen for the URL the page was opened on, without waiting
        // for a history event.
        String hash = Document.get().getURL();
        onHistoryChange(hash);
    }

    protected abstract Collection<GerritUiExtension> getExtensions();

    // subclasses can override this method, if their extensions require
    // already injected CSS styles
    protected void ensureExtensionInjected() {
    }

    // calls onHistoryChange whenever the browser history changes
    private final native void addHistoryHook(AbstractTeamForgeWebUiPlugin p)
    /*-{
        if ($wnd.addEventListener) { // Standard
            $wnd.addEventListener('popstate', function(evt){
                var newUrl = evt.target.location.href;
                p.@com.galroto.gerrit.client.AbstractTeamForgeWebUiPlugin::onHistoryChange(Ljava/lang/String;)(newUrl);
            }, false);
        } else if ($wnd.attachEvent) { // IE
            $wnd.attachEvent('onhashchange', function(evt){
                var newUrl = evt.newURL || $wnd.location.href;
                p.@com.galroto.gerrit.client.AbstractTeamForgeWebUiPlugin::onHistoryChange(Ljava/lang/String;)(newUrl);
            });
        }
    }-*/;

    private void onHistoryChange(final String newUrl) {
        // this parameter is either URL or history token;
        // everything up to the '#' is stripped.
        final String token = newUrl.substring(newUrl.indexOf("#") + 1, newUrl.length());

        // Every extension is consulted, so more than one may accept and display the same token.
        for (final GerritUiExtension extension : extensions) {
            if (extension.accept(token)) {
                extension.display(token);
            }  else {
                extension.hide();
            }
        }
    }
}
