/*
 * Service factory that builds an SshKeysRefresher per username through the shared base.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;

public class SshKeysService extends AbstractServiceFactory {

  @Inject
  SshKeysService(WebEnv syncEnv) {
    super(syncEnv, SshKeysRefresher.Factory.class);
  }

}
