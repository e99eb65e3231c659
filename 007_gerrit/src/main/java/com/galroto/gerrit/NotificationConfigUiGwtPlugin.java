/*
 * Declares the GWT web UI plugin module named notificationconfig_ui.
 */
package com.galroto.gerrit;

import com.google.gerrit.extensions.webui.GwtPlugin;

public class NotificationConfigUiGwtPlugin extends GwtPlugin {
  public NotificationConfigUiGwtPlugin() {
    super("notificationconfig_ui");
  }
}
