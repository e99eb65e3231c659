/*
 * Binds the notification configuration GWT UI plugin into Gerrit's web UI plugin set. In slave
 * replication mode it makes no servlet bindings at all.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.webui.WebUiPlugin;
import com.google.inject.Inject;
import com.google.inject.servlet.ServletModule;

public class TeamForgeNotificationHttpModule extends ServletModule {
  private final ConfigurationModuleHelper configurationHelper;

  @Inject
  TeamForgeNotificationHttpModule(
      ConfigurationModuleHelper configurationHelper) {
    this.configurationHelper = configurationHelper;
  }


  @Override
  protected void configureServlets() {
    // This is the same early exit as in TeamForgeNotifyModule, so a slave gets neither the UI nor
    // the backend bindings.
    if (ReplicationMode.SLAVE == configurationHelper.getReplicationMode()) {
      return;
    }
    DynamicSet.bind(binder(), WebUiPlugin.class).to(NotificationConfigUiGwtPlugin.class);
  }

}
