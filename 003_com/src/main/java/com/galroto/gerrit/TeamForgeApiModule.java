/*
 * Guice module that installs the remote and configuration modules, then declares a Gerrit
 * DynamicSet of PeriodicScheduler so that other modules can bind scheduler implementations into
 * it.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ConfigurationModule;
import com.galroto.gerrit.schedulers.PeriodicScheduler;
import com.galroto.gerrit.teamforge.RemoteModule;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.AbstractModule;

public class TeamForgeApiModule extends AbstractModule {

  public TeamForgeApiModule() {
  }

  @Override
  protected void configure() {
    install(new RemoteModule());
    install(new ConfigurationModule());
    DynamicSet.setOf(binder(), PeriodicScheduler.class);
  }

}
