// Stand-in for Gerrit's plug-in UI API (gerrit-plugin-gwtui, served by no registry): the running plug-in. Its
// name is the one Gerrit serves the module under (/plugins/<name>/static/<module>/), and its screens are handed
// to the host page's window.Gerrit, which routes #/x/<name>/<token> to the first whose pattern matches.
package com.google.gerrit.plugin.client;

import com.google.gerrit.plugin.client.screen.Screen;
import com.google.gwt.core.client.GWT;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;

public final class Plugin {
  private static final RegExp PLUGIN_URL = RegExp.compile("/plugins/([^/]+)/");
  private static Plugin self;

  public static Plugin get() {
    if (self == null) {
      self = new Plugin(nameOf(GWT.getModuleBaseURL()));
    }
    return self;
  }

  static String nameOf(String moduleBaseUrl) {
    MatchResult m = PLUGIN_URL.exec(moduleBaseUrl);
    return m != null ? m.getGroup(1) : GWT.getModuleName();
  }

  private final String name;

  private Plugin(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** Shows the screen for each token matching the whole of {@code regex}. */
  public void screenRegex(String regex, Screen.EntryPoint entry) {
    screen(name, regex, entry);
  }

  void loaded() {
    loaded(name);
  }

  private static native void screen(String plugin, String regex, Screen.EntryPoint entry) /*-{
    $wnd.Gerrit.screen(plugin, regex, $entry(function(match) {
      @com.google.gerrit.plugin.client.screen.Screen::load(Lcom/google/gerrit/plugin/client/screen/Screen$EntryPoint;Lcom/google/gwt/core/client/JsArrayString;)(entry, match);
    }));
  }-*/;

  private static native void loaded(String plugin) /*-{
    $wnd.Gerrit.loaded(plugin);
  }-*/;
}
