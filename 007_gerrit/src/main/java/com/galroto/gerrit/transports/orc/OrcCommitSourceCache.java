/*
 * Caches an ORC source for each repository name. On a miss it reads the repository's extended
 * TeamForge metadata and builds a per-repository provider from it to load the source. Absent
 * results are evicted right after they are returned, so later calls retry the load. The module
 * also registers a ref-update listener whose onRefsMetaTeamforgeUpdated callback evicts the entry
 * of the affected project.
 */
package com.galroto.gerrit.transports.orc;

import static com.google.common.base.Optional.absent;

import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.providers.AbstractRefsMetaTeamforgeUpdatedListener;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.galroto.gerrit.transports.orc.OrcSources.OrcSource;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener.Event;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache containing {@link OrcSources.OrcSource}
 * for repositories.
 *
 */
@Singleton
public class OrcCommitSourceCache {
  /**
   * The logger is named after OrcCommitSourceProvider, so this class's warnings appear under that
   * category.
   */
  private static final Logger LOG = LoggerFactory.getLogger(OrcCommitSourceProvider.class);
  private static final String CACHE_NAME = "repository_to_commit_source";

  static final AbstractModule MODULE = new AbstractModule() {
    @Override
    protected void configure() {
      install(GerritVisibleLoadingCacheHelper.module(CACHE_NAME,
          String.class,
          new TypeLiteral<Optional<OrcSource>>() {},
          Loader.class));
      // The DynamicSet binding makes Gerrit deliver git reference update events to Listener.
      DynamicSet.bind(binder(), GitReferenceUpdatedListener.class).to(Listener.class);
    }
  };

  private final LoadingCache<String, Optional<OrcSource>> cache;

  @Inject
  OrcCommitSourceCache(@Named(CACHE_NAME) LoadingCache<String, Optional<OrcSource>> cache) {
    this.cache = cache;
  }

  public Optional<OrcSource> get(String repositoryName) {
    Optional<OrcSource> source = cache.getUnchecked(repositoryName);
    if (!source.isPresent()) {
      // Evicting absent results means a repository whose metadata or source could not be read is
      // looked up again on the next call.
      invalidate(repositoryName);
    }
    return source;
  }

  public void invalidate(String repositoryName) {
    cache.invalidate(repositoryName);
  }

  private static class Loader extends CacheLoader<String, Optional<OrcSource>> {
    private final TeamForgeExtendedRepositoryDataProvider repoDataProvider;
    private final OrcCommitSourceProvider.Factory providerFactory;

    @Inject
    Loader(TeamForgeExtendedRepositoryDataProvider repoDataProvider,
           OrcCommitSourceProvider.Factory providerFactory) {
      this.repoDataProvider = repoDataProvider;
      this.providerFactory = providerFactory;
    }

    @Override
    public Optional<OrcSource> load(String key) throws Exception {
      // Missing metadata logs a warning and yields absent, which get then evicts.
      final Optional<TeamForgeRepoMetaData> repoData = repoDataProvider.get(key);
      if (!repoData.isPresent()) {
        LOG.warn("Getting extended data for repository {} failed", key);
        return absent();
      }
      // A provider is created for each load from the metadata and the repository name, and its
      // result is cached exactly as returned.
      final OrcCommitSourceProvider provider = providerFactory.create(repoData.get(), key);
      return provider.get();
    }
  }

  @Singleton
  private static class Listener extends AbstractRefsMetaTeamforgeUpdatedListener {
    private final LoadingCache<String, Optional<OrcSource>> cache;

    @Inject
    Listener(@Named(CACHE_NAME) LoadingCache<String, Optional<OrcSource>> cache) {
      this.cache = cache;
    }

    @Override
    protected void onRefsMetaTeamforgeUpdated(Event event) {
      // The project name matches the repository name used as the cache key, so only that
      // repository's entry is reloaded on its next lookup.
      cache.invalidate(event.getProjectName());
    }
  }
}
