/*
 * Supplies persistence modules for the plugin caches to the PluginCacheInitializer base, which
 * receives the site path and secure store class name. The list matches CacheRegistrationModule:
 * the shared cache parameters and the four commit object caches and queues. The repository size
 * mapping cache is added only when ORC notifications are supported.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.galroto.gerrit.caches.CacheParameters;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.galroto.gerrit.commit_object.GerritRepoRefsUpdateCache;
import com.galroto.gerrit.commit_object.GerritRepoValidateCache;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.commit_object.TeamForgeCommitObjectsCachedQueue;
import com.galroto.gerrit.transports.orc.RepositorySizeMappingCache;
import com.google.gerrit.server.config.SitePath;
import com.google.gerrit.server.securestore.SecureStoreClassName;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.nio.file.Path;

@Singleton
public class PersistentCacheInitializer extends PluginCacheInitializer {
  private final ConfigurationModuleHelper configurationHelper;

  @Inject
  PersistentCacheInitializer(ConfigurationModuleHelper configurationHelper,
      @SitePath Path sitePath,
      @SecureStoreClassName String secureStoreClassName) {
    super(sitePath, secureStoreClassName);
    this.configurationHelper = configurationHelper;
  }

  @Override
  protected void addModules() {
    addModule(CacheParameters.PERSISTENCY_MODULE);
    addModule(TeamForgeCommitObjectsCachedQueue.module());
    addModule(GerritRepoValidateCache.module());
    addModule(GerritRepoRefsUpdateCache.module());
    addModule(GerritRevUpdatesCachedQueue.module());
    // Mirrors the condition in CacheRegistrationModule.configure, so the optional cache is
    // persisted exactly when it is registered.
    if (configurationHelper.getOrcNotificationsSupported()) {
      addModule(RepositorySizeMappingCache.PERSISTENCY_MODULE);
    }
  }
}
