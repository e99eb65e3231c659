/*
 * Builds a SyncService from a string parameter. Each subclass fixes an assisted factory class,
 * which is looked up in the web environment's injector and then given the parameter.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.SyncService;

public abstract class AbstractServiceFactory implements DroppingScheduler.ServiceFactory {
  
  private final WebEnv syncEnv;
  private final Class<? extends SyncService.Factory<?>> serviceFactroy;
  
  protected AbstractServiceFactory(WebEnv syncEnv, Class<? extends SyncService.Factory<?>> service) {
    this.syncEnv = syncEnv;
    this.serviceFactroy = service;
  }
  
  @Override
  public final SyncService create(String param) {
    // The factory is fetched from the injector anew on every call, and the parameter is passed
    // through unchanged.
    SyncService initializeService =
        syncEnv.webInjector.getInstance(serviceFactroy).create(param);
    return initializeService;
  }

}
