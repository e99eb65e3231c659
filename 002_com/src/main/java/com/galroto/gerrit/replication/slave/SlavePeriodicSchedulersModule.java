/*
 * Adds ProjectsRemovePeriodicScheduler to Gerrit's DynamicSet of PeriodicScheduler as an eager
 * singleton, so one instance is created when the injector is built rather than on first use.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.replication.slave.schedulers.ProjectsRemovePeriodicScheduler;
import com.galroto.gerrit.schedulers.PeriodicScheduler;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.AbstractModule;

public class SlavePeriodicSchedulersModule extends AbstractModule {

    @Override
    protected void configure() {
        DynamicSet.bind(binder(), PeriodicScheduler.class).to(ProjectsRemovePeriodicScheduler.class).asEagerSingleton();
    }
}
