/*
 * Guice module for the non-HTTP side of history protection. Except on SLAVE replication mode, it
 * installs the REST, API, meta and mail template modules. It also adds an event listener, a
 * ref-operation validation listener and a top menu entry to Gerrit's extension sets. It also
 * provides the Gerrit site path as a string qualified with @GerritSitePath.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.galroto.gerrit.annotations.GerritSitePath;
import com.galroto.gerrit.meta.TeamForgeMetaModule;
import com.galroto.gerrit.rest.RestModule;
import com.galroto.gerrit.template.MailTemplateModule;
import com.google.gerrit.common.EventListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.webui.TopMenu;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.git.validators.RefOperationValidationListener;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

public class TeamForgeHistoryProtectionModule extends AbstractModule {

  private final ConfigurationModuleHelper configurationHelper;

  @Inject
  TeamForgeHistoryProtectionModule(
      final ConfigurationModuleHelper configuration) {
    this.configurationHelper = configuration;
  }

  @Override
  protected void configure() {
    // Guice still registers the @Provides method below when configure returns here, so the site
    // path stays injectable on slaves.
    if (ReplicationMode.SLAVE == configurationHelper.getReplicationMode()) {
      return;
    }
    install(new RestModule());
    install(new TeamForgeApiModule());
    install(new TeamForgeMetaModule());
    install(new MailTemplateModule());

    // Singleton scope makes Gerrit share one listener instance across all events.
    DynamicSet.bind(binder(), EventListener.class).to(
        HistoryProtectionEventListener.class).in(Scopes.SINGLETON);  
    
    DynamicSet.bind(binder(), RefOperationValidationListener.class)
        .to(HistoryProtectionValidationListener.class)
        .in(Scopes.SINGLETON);
    
    // No scope is given, so Guice may build a new TopMenu instance per injection.
    DynamicSet.bind(binder(), TopMenu.class).to(
        HistoryProtectionTopMenu.class);
  }

  @Provides
  @Singleton
  @GerritSitePath
  String getGerritSitePath(final SitePaths sitePaths) {
    // Resolves the site directory to an absolute file-system path string once, as the provider is
    // a singleton.
    return sitePaths.site_path.toFile().getAbsolutePath();
  }
}
