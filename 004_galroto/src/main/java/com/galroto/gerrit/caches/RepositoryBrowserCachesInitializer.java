/*
 * Collects the Guice modules for the repository browser's persistent caches and passes the site
 * path and secure store class name on to PluginCacheInitializer. addModules registers three
 * modules: the LastCommitCache persistency module, the injected branch divergence persistence
 * module, and a small module that provides the GitRepositoryManager this class received.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.repository.browser.caches.BranchDivergenceCache;
import com.galroto.gerrit.repository.browser.caches.LastCommitCache;
import com.google.gerrit.server.config.SitePath;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.securestore.SecureStoreClassName;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.nio.file.Path;

@Singleton
public class RepositoryBrowserCachesInitializer extends PluginCacheInitializer {
  private final GitRepositoryManager repoManager;

  private final BranchDivergenceCache.PersistenceModule divergenceCacheModule;

  @Inject
  RepositoryBrowserCachesInitializer(
      GitRepositoryManager repoManager,
      BranchDivergenceCache.PersistenceModule divergenceCacheModule,
      @SitePath Path sitePath,
      @SecureStoreClassName String secureStoreClassName) {
    super(sitePath, secureStoreClassName);

    this.repoManager = repoManager;
    this.divergenceCacheModule = divergenceCacheModule;
  }

  @Override
  protected void addModules() {
    // The anonymous module binds nothing itself. Its provider method hands out the same repository
    // manager instance that was injected into this class.
    addModule(
        new AbstractModule() {
          @Override
          protected void configure() {}

          @Provides
          GitRepositoryManager getRepoManager() {
            return repoManager;
          }
        });
    addModule(LastCommitCache.PERSISTENCY_MODULE);
    addModule(divergenceCacheModule);
  }
}
