/*
 * Registers the four assisted factory interfaces so the injector can build each refresher from its
 * single string argument.
 */
package com.galroto.gerrit.services;

import com.google.gerrit.extensions.config.FactoryModule;

public class ServiceModule extends FactoryModule {

  @Override
  protected void configure() {
    factory(RoleRefresher.Factory.class);
    factory(UserRefresher.Factory.class);
    factory(SshKeysRefresher.Factory.class);
    factory(UserGroupRefresher.Factory.class);
  }

}
