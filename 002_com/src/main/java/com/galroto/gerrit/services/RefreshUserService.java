/*
 * Service factory that builds a UserRefresher for each parameter through the shared base.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;

public class RefreshUserService extends AbstractServiceFactory {
  
  @Inject
  RefreshUserService(WebEnv syncEnv) {
    super(syncEnv, UserRefresher.Factory.class);
  }

}
