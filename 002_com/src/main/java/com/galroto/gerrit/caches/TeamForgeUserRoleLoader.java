/*
 * Loads a user's role names through PrivateApi and keeps only the payload Optional. A failed call
 * and an empty result both become an absent value that is cached for the key.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.teamforge.PrivateApi;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.inject.Inject;

import java.util.List;

import javax.inject.Singleton;

@Singleton
class TeamForgeUserRoleLoader extends CacheLoader<String, Optional<List<String>>> {
  private final PrivateApi privateApi;

  @Inject
  TeamForgeUserRoleLoader(PrivateApi privateApi) {
    this.privateApi = privateApi;
  }

  @Override
  public Optional<List<String>> load(String key) throws Exception {
    return privateApi.getUserRoleList(key).payload();
  }
}
