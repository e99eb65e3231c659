// Stand-in for Gerrit's plug-in UI API (gerrit-plugin-gwtui, served by no registry): the entry point of a
// plug-in's GWT module. It styles the page, lets the plug-in register its screens and then tells the host page
// (stubs/gerrit-gwtui static/gwtui.html) that the plug-in is loaded, so the page routes to the screens.
package com.google.gerrit.plugin.client;

import com.google.gerrit.client.Gerrit;
import com.google.gwt.core.client.EntryPoint;

public abstract class PluginEntryPoint implements EntryPoint {
  /** Registers the plug-in's screens. */
  public abstract void onPluginLoad();

  @Override
  public final void onModuleLoad() {
    Gerrit.RESOURCES.css().ensureInjected();
    onPluginLoad();
    Plugin.get().loaded();
  }
}
