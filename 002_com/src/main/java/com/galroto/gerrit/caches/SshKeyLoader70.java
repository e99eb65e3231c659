/*
 * Loads a user's public keys by asking ScmSoap for the user's authorized key and converting that
 * response. A response carrying an exception is logged and yields UserSshKeyCache.EXCEPTION_VALUE.
 * A response with neither exception nor payload returns the same value without logging. The
 * converter only runs when a payload is present.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.converters.ResponseSshKeyToPublicKeyConverter;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.security.PublicKey;
import java.util.Collections;
import java.util.Set;

class SshKeyLoader70 extends SshKeyLoader {
  private final ScmSoap scmSoap;
  private final ResponseSshKeyToPublicKeyConverter toPublicKeyConverter;

  @Inject
  SshKeyLoader70(ScmSoap scmSoap, ResponseSshKeyToPublicKeyConverter toPublicKeyConverter) {
    this.scmSoap = scmSoap;
    this.toPublicKeyConverter = toPublicKeyConverter;
  }

  @Override
  public Set<PublicKey> load(String username) throws Exception {
    Response<String> response = scmSoap.getAuthorizedKeyForUser(username);
    if (response.exception().isPresent()) {
      Response.logError(UserSshKeyCache.LOG, response, "Cannot get ssh keys for user {}", username);
      return UserSshKeyCache.EXCEPTION_VALUE;
    } else if (response.payload().isPresent()) {
      // The converted keys are copied into a fresh HashSet and wrapped as synchronized, the same
      // set shape the version 6.2 loader returns.
      return Collections.synchronizedSet(Sets.newHashSet(toPublicKeyConverter.convert(response)));
    }
    return UserSshKeyCache.EXCEPTION_VALUE;
  }
}
