/*
 * Loader that makes no remote call and returns a new empty synchronized public key set for each
 * key.
 */
package com.galroto.gerrit.caches;

import com.google.common.collect.Sets;

import java.security.PublicKey;
import java.util.Collections;
import java.util.Set;

public class SshKeyLoader62 extends SshKeyLoader {
  @Override
  public Set<PublicKey> load(String key) throws Exception {
    return Collections.synchronizedSet(Sets.<PublicKey>newHashSet());
  }
}
