/*
 * Cache loader that returns UserSoap's user-group list response for the key unchanged. Responses
 * carrying an error are stored as cache values just like successful ones.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.cache.CacheLoader;
import com.google.inject.Inject;

import javax.inject.Singleton;

@Singleton
class TeamForgeUserGroupListForUserLoader extends CacheLoader<String, Response<UserGroupSoapList>> {
  private final UserSoap soap;

  @Inject
  TeamForgeUserGroupListForUserLoader(UserSoap userSoap) {
    this.soap = userSoap;
  }

  @Override
  public Response<UserGroupSoapList> load(String key) throws Exception {
    return soap.getUserGroupListForUser(key);
  }
}
