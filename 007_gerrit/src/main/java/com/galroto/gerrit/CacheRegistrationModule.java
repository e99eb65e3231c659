/*
 * Installs the plugin's cache definitions into the Guice binder. Five modules are installed every
 * time, and the repository size mapping cache is added only when the configuration helper reports
 * ORC notifications as supported. PersistentCacheInitializer adds persistence modules for the same
 * caches under the same condition.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.galroto.gerrit.caches.CacheParameters;
import com.galroto.gerrit.commit_object.GerritRepoRefsUpdateCache;
import com.galroto.gerrit.commit_object.GerritRepoValidateCache;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.commit_object.TeamForgeCommitObjectsCachedQueue;
import com.galroto.gerrit.transports.orc.RepositorySizeMappingCache;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;

/**
 * Registers the plugin caches.
 */
public class CacheRegistrationModule extends AbstractModule {
  private final ConfigurationModuleHelper configurationHelper;

  @Inject
  CacheRegistrationModule(ConfigurationModuleHelper configurationHelper) {
    this.configurationHelper = configurationHelper;
  }

  @Override
  protected void configure() {
    install(CacheParameters.GERRIT_VISIBILITY_MODULE);
    install(TeamForgeCommitObjectsCachedQueue.MODULE);
    install(GerritRevUpdatesCachedQueue.MODULE);
    install(GerritRepoRefsUpdateCache.MODULE);
    install(GerritRepoValidateCache.MODULE);
    // Read when the module is configured. It keeps the optional cache in step with the identical
    // check in PersistentCacheInitializer.addModules.
    if (configurationHelper.getOrcNotificationsSupported()) {
      install(RepositorySizeMappingCache.GERRIT_VISIBILITY_MODULE);
    }
  }
}
