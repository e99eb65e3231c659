// Stand-in for Gerrit's plug-in UI API (gerrit-plugin-gwtui, served by no registry): a plug-in screen, made
// for one history token. It holds a title header and the widgets added to it, and show() puts it in place of
// whatever the page's gerrit_body showed.
package com.google.gerrit.plugin.client.screen;

import com.google.gerrit.client.Gerrit;
import com.google.gwt.core.client.JsArrayString;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

public class Screen extends FlowPanel {
  public interface EntryPoint {
    void onLoad(Screen screen);
  }

  static void load(EntryPoint entry, JsArrayString match) {
    entry.onLoad(new Screen(match));
  }

  private final JsArrayString match;
  private final InlineLabel title = new InlineLabel();
  private final FlowPanel body = new FlowPanel();

  private Screen(JsArrayString match) {
    this.match = match;
    FlowPanel header = new FlowPanel();
    header.setStyleName(Gerrit.RESOURCES.css().screenHeader());
    header.add(title);
    super.add(header);
    super.add(body);
    setStyleName(Gerrit.RESOURCES.css().screen());
  }

  /** Groups of the token's match, the whole token included. */
  public int getTokenGroups() {
    return match.length();
  }

  public String getToken(int group) {
    return match.get(group);
  }

  @Override
  public void setTitle(String text) {
    title.setText(text);
    Window.setTitle(text);
  }

  @Override
  public void add(Widget w) {
    body.add(w);
  }

  public void show() {
    RootPanel root = RootPanel.get("gerrit_body");
    root.clear(true);
    root.add(this);
  }
}
