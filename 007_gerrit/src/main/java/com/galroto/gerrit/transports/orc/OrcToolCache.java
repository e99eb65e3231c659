/*
 * Keeps each project's Orc tool, keyed by project path, and loads missing entries through a fresh
 * OrcToolProvider per path.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class OrcToolCache {
  private final LoadingCache<String, Optional<OrcTools.OrcTool>> cache;

  @Inject
  OrcToolCache(Loader loader) {
    // No size or expiry limits are set, so a present tool stays cached until it is invalidated.
    cache = CacheBuilder.
        newBuilder().
        build(loader);
  }

  /**
   *  Returns OrcTool from cache
   */
  public Optional<OrcTools.OrcTool> get(String projectPath) {
    Optional<OrcTools.OrcTool> tool = cache.getUnchecked(projectPath);
    // getUnchecked stores whatever the loader returned, so an absent result is dropped right away
    // and the next call for the same path loads again.
    if (!tool.isPresent()) {
      /*Avoid caching of absent values*/
      cache.invalidate(projectPath);
    }
    return tool;
  }

  private static class Loader extends CacheLoader<String, Optional<OrcTools.OrcTool>> {
    private final OrcToolProvider.Factory providerFactory;

    @Inject
    Loader(OrcToolProvider.Factory providerFactory) {
      this.providerFactory = providerFactory;
    }

    @Override
    public Optional<OrcTools.OrcTool> load(String key) throws Exception {
      OrcToolProvider provider = providerFactory.create(key);
      return provider.get();
    }
  }
}
