/*
 * Registers the Guice assisted-inject factory that creates TeamForgeMetaDataUpdate instances for
 * TeamForgeMetaDataUpdate.Server to use.
 */
package com.galroto.gerrit.meta;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

public class TeamForgeMetaModule extends AbstractModule {

    @Override
    protected void configure() {
        install(
                new FactoryModuleBuilder().build(TeamForgeMetaDataUpdate.InternalFactory.class));
    }

}
