/*
 * Guice module that installs the dispatcher's lifecycle binding and the task factory. It also
 * builds the assisted factory that creates scripts from parameters.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

public class GitMultiMailModule extends AbstractModule {

  @Override
  protected void configure() {
    install(new PythonDispatcher.Module());
    install(new MultiMailPythonTask.Module());
    install(new FactoryModuleBuilder().build(MultiMailPythonScript.Factory.class));
  }
}
