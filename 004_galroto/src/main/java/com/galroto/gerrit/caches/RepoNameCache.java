/*
 * Holds an in-memory map from repository ID to repository name. It is filled once at construction
 * from the SCM SOAP list of repositories for the external system and is updated through add. add
 * keeps each name on a single ID, which lets inverse build a name-to-ID view.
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

public class RepoNameCache {

  private static final Logger LOG = LoggerFactory.getLogger(RepoNameCache.class);

  private final ScmSoap scmSoap;
  private final Cache<String, String> cache;
  private final RepoDataToRepoNameConverter converter;

  @Inject
  RepoNameCache(ScmSoap scmSoap, RepoDataToRepoNameConverter converter) {
    this.scmSoap = scmSoap;
    this.converter = converter;
    this.cache = CacheBuilder.newBuilder().build();
    // The repository list is fetched here. A failed fetch that carries an exception stops
    // construction, and a response with neither payload nor exception leaves the map empty.
    init();
  }

  public void add(String repoId, String repoName) {
    // Evicting the ID that already holds this name keeps names unique. For example, with r1 mapped
    // to core, add(r2, core) removes r1 and then stores r2 as core.
    invalidateEntryWithValue(repoName);
    cache.put(repoId, repoName);
  }

  public Optional<String> get(String repoId) {
    if (repoId == null) {
      LOG.error(
          "Got null repoId parameter, "
              + "therefore returning '<null repoId>' as repository name");
      return Optional.of("<null repoId>");
    }
    return Optional.fromNullable(cache.getIfPresent(repoId));
  }

  /**
   * ImmutableBiMap needs distinct values, so this name-to-ID view builds only while names stay
   * unique.
   */
  public Map<String, String> inverse() {
    return new ImmutableBiMap.Builder<String, String>()
        .putAll(cache.asMap())
        .build()
        .inverse();
  }

  private void init() {
    Response<RepositorySoapList> repos = scmSoap.getRepositoryListForExternalSystem();
    if (repos.payload().isPresent()) {
      for (RepositorySoapRow repo : repos.payload().get().getDataRows()) {
        String repoName = converter.apply(repo);
        cache.put(repo.getId(), repoName);
      }
    } else if (repos.exception().isPresent()) {
      throw new RuntimeException(
          "Cannot fetch list of repositories for external system ID.",
          repos.exception().get().get());
    }
  }

  private void invalidateEntryWithValue(String repoName) {
    // Only the first entry found with this name is removed, which is enough while add keeps names
    // unique.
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
