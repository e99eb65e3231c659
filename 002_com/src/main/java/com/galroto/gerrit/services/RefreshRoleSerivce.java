/*
 * Service factory that builds a RoleRefresher for each parameter through the shared base.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;

public class RefreshRoleSerivce extends AbstractServiceFactory {
  
  @Inject
  RefreshRoleSerivce(WebEnv syncEnv) {
    super(syncEnv, RoleRefresher.Factory.class);
  }

}
