// Stand-in for gwtexpui's GlobalKey (served by no registry): keys go to the dialog on top; Escape closes it.
package com.google.gwtexpui.globalkey.client;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.PopupPanel;

public class GlobalKey {
  public static void dialog(final PopupPanel panel) {
    final HandlerRegistration keys = Event.addNativePreviewHandler(new Event.NativePreviewHandler() {
      @Override
      public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
        NativeEvent e = event.getNativeEvent();
        if (event.getTypeInt() == Event.ONKEYDOWN && e.getKeyCode() == KeyCodes.KEY_ESCAPE
            && panel.isShowing()) {
          e.preventDefault();
          panel.hide();
        }
      }
    });
    panel.addCloseHandler(new CloseHandler<PopupPanel>() {
      @Override
      public void onClose(CloseEvent<PopupPanel> event) {
        keys.removeHandler();
      }
    });
  }

  private GlobalKey() {
  }
}
