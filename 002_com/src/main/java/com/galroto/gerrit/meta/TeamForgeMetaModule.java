/*
 * Registers the assisted-inject factories for the metadata update classes and for the
 * configuration changer. Guice generates each factory so that its create method calls the target's
 * @Inject constructor, passing the call's arguments as the @Assisted parameters.
 */
package com.galroto.gerrit.meta;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

public class TeamForgeMetaModule extends AbstractModule {
  @Override
  protected void configure() {
    install(new FactoryModuleBuilder()
        .build(TeamForgeRepoConfigUpdate.InternalFactory.class));
    install(new FactoryModuleBuilder()
        .build(TeamForgeRepoMetaDataAccessor.InternalFactory.class));
    install(new FactoryModuleBuilder()
        .build(TeamForgeGerritMappingMetaConfigUpdate.InternalFactory.class));
    install(new FactoryModuleBuilder()
        .build(QualityGateMetaConfigUpdate.InternalFactory.class));
    install(new FactoryModuleBuilder()
        .build(ProjectConfigurationChanger.Factory.class));
  }
}
