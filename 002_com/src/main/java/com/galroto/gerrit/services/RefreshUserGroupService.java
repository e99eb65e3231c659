/*
 * Service factory that builds a UserGroupRefresher for each parameter through the shared base.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;

public class RefreshUserGroupService extends AbstractServiceFactory {
  
  @Inject
  RefreshUserGroupService(WebEnv syncEnv) {
    super(syncEnv, UserGroupRefresher.Factory.class);
  }

}
