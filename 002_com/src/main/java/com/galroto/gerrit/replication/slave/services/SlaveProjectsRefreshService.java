/*
 * Service factory for SlaveProjectsRefresh, giving its base class the web environment and the
 * SlaveProjectsRefresh.Factory type that SlaveServiceModule registers.
 */
package com.galroto.gerrit.replication.slave.services;

import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.services.AbstractServiceFactory;

import javax.inject.Inject;

public class SlaveProjectsRefreshService extends AbstractServiceFactory {

  @Inject
  protected SlaveProjectsRefreshService(WebEnv syncEnv) {
    super(syncEnv, SlaveProjectsRefresh.Factory.class);
  }
}
