/*
 * Holds repository ID to name pairs in an in-memory cache. It is filled once at construction from
 * the SCM service's list of repositories for the external system and then updated through add. add
 * evicts any other ID mapped to the same name first, so names stay unique and inverse can build a
 * bidirectional map from name back to ID.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.galroto.gerrit.converters.RepoDataToRepoNameConverter;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableBiMap;
import com.google.inject.Inject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache for storing repositoryID -> repositoryName map.
 */
public class RepoNameCache {
  private static final Logger LOG = LoggerFactory.getLogger(RepoNameCache.class);

  private final ScmSoap scmSoap;
  private final Cache<String,String> cache;
  private final RepoDataToRepoNameConverter converter;

  @Inject
  RepoNameCache(final ScmSoap scmSoap, final RepoDataToRepoNameConverter converter) {
    this.scmSoap = scmSoap;
    this.converter = converter;
    this.cache = CacheBuilder.newBuilder().build();
    init();
  }

  /**
   * Add entry for repoId -> repoName.If there already exist entry for repoName/value,
   * then it will be removed. Since using bidirectional map as tool for cache implementation.
   * Bidirectional map has to be 1:1 map.
   */
  public void add(final String repoId, final String repoName) {
    invalidateEntryWithValue(repoName);
    cache.put(repoId, repoName);
  }

  /**
   * A null ID yields a placeholder name rather than an absent result. An unknown ID gives absent.
   */
  public Optional<String> get(final String repoId) {
    if (repoId == null) {
      LOG.error("Got null repoId parameter, therefore returning '<null repoId>' as repository name");
      return Optional.of("<null repoId>");
    }
    return Optional.fromNullable(cache.getIfPresent(repoId));
  }

  public Map<String, String> inverse() {
    // ImmutableBiMap's builder throws on duplicate names. add keeps names unique by evicting the
    // earlier ID.
    return new ImmutableBiMap.Builder<String, String>().putAll(cache.asMap()).build().inverse();
  }

  private void init() {
    final Response<RepositorySoapList> repos = scmSoap.getRepositoryListForExternalSystem();
    // When the response carries neither payload nor exception, the cache stays empty.
    if (repos.payload().isPresent()) {
      for (RepositorySoapRow repo : repos.payload().get().getDataRows()) {
        String repoName = this.converter.apply(repo);
        cache.put(repo.getId(), repoName);
      }
    }
    else if (repos.exception().isPresent()) {
      throw new RuntimeException("Cannot fetch list of repositories for external system ID.", repos.exception().get()
          .get());
    }
  }

  /**
   * Removes only the first ID found with this name. The containsValue check skips the loop when
   * the name is not present.
   */
  private void invalidateEntryWithValue(final String repoName) {
    if (cache.asMap().containsValue(repoName)) {
      for (Map.Entry<String, String> entry : cache.asMap().entrySet()) {
        if (entry.getValue().equals(repoName)) {
          cache.invalidate(entry.getKey());
          return;
        }
      }
    }
  }
}
