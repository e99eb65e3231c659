/*
 * Registers Guice assisted-inject factories for DashboardsMetaConfig and
 * DashboardsMetaConfigUpdate, so each gets its injected dependencies plus the arguments the caller
 * passes.
 */
package com.galroto.gerrit.meta;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

public class DashboardsMetaModule extends AbstractModule {

  @Override
  protected void configure() {
    install(new FactoryModuleBuilder().build(DashboardsMetaConfig.Factory.class));
    install(new FactoryModuleBuilder().build(DashboardsMetaConfigUpdate.Factory.class));
  }

}
