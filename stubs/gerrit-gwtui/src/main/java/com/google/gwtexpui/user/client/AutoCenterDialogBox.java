// Stand-in for gwtexpui's AutoCenterDialogBox (served by no registry): a dialog box that stays centred in the
// window while it is shown, also when the window is resized.
package com.google.gwtexpui.user.client;

import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.DialogBox;

public class AutoCenterDialogBox extends DialogBox {
  private HandlerRegistration resize;

  public AutoCenterDialogBox(boolean autoHide, boolean modal) {
    super(autoHide, modal);
  }

  @Override
  public void show() {
    if (resize == null) {
      resize = Window.addResizeHandler(new ResizeHandler() {
        @Override
        public void onResize(ResizeEvent event) {
          if (isShowing()) {
            center();
          }
        }
      });
    }
    super.show();
  }

  @Override
  public void hide(boolean autoClosed) {
    if (resize != null) {
      resize.removeHandler();
      resize = null;
    }
    super.hide(autoClosed);
  }
}
