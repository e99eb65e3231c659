/*
 * Registers HistoryProtectionGwtPlugin as a Gerrit WebUiPlugin through Guice servlet bindings,
 * except when the configured replication mode is SLAVE.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.webui.WebUiPlugin;
import com.google.inject.Inject;
import com.google.inject.servlet.ServletModule;

public class TeamForgeHistoryProtectionHttpModule extends ServletModule {

  private final ConfigurationModuleHelper configurationHelper;

  @Inject
  TeamForgeHistoryProtectionHttpModule(
      final ConfigurationModuleHelper configurationHelper) {
    this.configurationHelper = configurationHelper;
  }

  @Override
  protected void configureServlets() {
    // Returning early leaves the web UI plugin unregistered on slave instances.
    if (ReplicationMode.SLAVE == configurationHelper.getReplicationMode()) {
      return;
    }
    DynamicSet.bind(binder(), WebUiPlugin.class).to(HistoryProtectionGwtPlugin.class);
  }
}
