/*
 * Builds the Guice bindings for a Gerrit instance acting as a TeamForge replication slave, and
 * binds nothing unless the replication mode is SLAVE. It installs the shared cache, HTTP,
 * TeamForge API and meta modules, registers lifecycle, authentication, realm, group, event and
 * push-validation extensions, and replaces Gerrit's capability and ref controllers with slave
 * versions through assisted-inject factories. It also provides the child web injector wrapped in
 * WebEnv and one single-threaded scheduler shared by every class that injects
 * ScheduledExecutorService, such as ReplicaRegistrator for its delayed registration.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.DynamicSetModule;
import com.galroto.gerrit.NotificationStatsModule;
import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.TeamForgeApiModule;
import com.galroto.gerrit.TeamForgeAuthBackend;
import com.galroto.gerrit.TeamForgeGroupDescriptionBasic;
import com.galroto.gerrit.TeamForgeRealm;
import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.galroto.gerrit.annotations.UserCreationSynchronizerCache;
import com.galroto.gerrit.caches.CommonCacheModule;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifierLifecycle;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.httpd.HttpdServerModule;
import com.galroto.gerrit.meta.TeamForgeMetaModule;
import com.galroto.gerrit.providers.TeamForgeGroupMembershipProvider;
import com.galroto.gerrit.providers.TeamForgeGroupMembershipProviderProvider;
import com.galroto.gerrit.providers.UserGroupsRolesProvider;
import com.galroto.gerrit.providers.UserGroupsRolesProviderProvider;
import com.galroto.gerrit.providers.UserSshKeyGetter;
import com.galroto.gerrit.providers.UserSshKeyGetterProviderProvider;
import com.galroto.gerrit.replication.slave.annotations.GerritMasterUrl;
import com.galroto.gerrit.replication.slave.client.SlaveUiWarning;
import com.galroto.gerrit.replication.slave.httpd.ReplicationSlaveServletModule;
import com.google.common.base.Optional;
import com.google.gerrit.common.EventListener;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.extensions.registration.DynamicItem;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.systemstatus.MessageOfTheDay;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.gerrit.server.account.GroupBackend;
import com.google.gerrit.server.account.UserCapabilityController;
import com.google.gerrit.server.account.UserCapabilityControllerFactory;
import com.google.gerrit.server.auth.AuthBackend;
import com.google.gerrit.server.auth.RealmBackend;
import com.google.gerrit.server.git.validators.RefOperationValidationListener;
import com.google.gerrit.server.plugins.PluginGuiceEnvironment;
import com.google.gerrit.server.project.RefController;
import com.google.gerrit.server.project.RefControllerFactory;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Enables only when the Teamforge.replicationMode parameter is set to "slave".
 *
 */
public class ReplicationSlaveModule extends DynamicSetModule {

    private final CommonCacheModule cacheModule;
    private final ConfigurationModuleHelper configurationHelper;

    @Inject
    ReplicationSlaveModule(CommonCacheModule cacheModule, ConfigurationModuleHelper configurationHelper) {
        this.cacheModule = cacheModule;
        this.configurationHelper = configurationHelper;
    }

    @Override
    protected void configure() {
        // The mode is read while this module is configured, so the bindings reflect the mode as it
        // was at that moment.
        if (ReplicationMode.SLAVE != configurationHelper.getReplicationMode()) {
            return;
        }

        install(cacheModule);
        install(new HttpdServerModule());
        install(new TeamForgeApiModule());
        install(new TeamForgeMetaModule());
        install(new NotificationStatsModule());
        // DroppingSchedulerNotifierLifecycle is added to the lifecycle listeners, so it is started
        // and stopped together with the plugin.
        install(new LifecycleModule() {
            @Override
            protected void configure() {
                listener().to(DroppingSchedulerNotifierLifecycle.class);
            }
        });
        install(new SlavePeriodicSchedulersModule());

        factory(TeamForgeGroupDescriptionBasic.Factory.class);

        // Each bindDynamicSet adds the slave implementation to Gerrit's extension set for that
        // interface; ReplicationSlaveChangeListener and ReplicationSlavePushBlocker enter here as
        // event listener and push validator.
        bindDynamicSet(LifecycleListener.class, SlaveLifecycleListener.class);
        bindDynamicSet(AuthBackend.class, TeamForgeAuthBackend.class);
        bindDynamicSet(RealmBackend.class, TeamForgeRealm.class);
        // The realm that AccountCreator asks: stock Gerrit binds none.
        bind(RealmBackend.class).to(TeamForgeRealm.class);
        bindDynamicSet(GroupBackend.class, TeamForgeSlaveGroupBackend.class);
        bindDynamicSet(EventListener.class, ReplicationSlaveChangeListener.class);
        bindDynamicSet(RefOperationValidationListener.class, ReplicationSlavePushBlocker.class);

        bind(UserSshKeyGetter.class).toProvider(UserSshKeyGetterProviderProvider.class);
        bind(TeamForgeGroupMembershipProvider.class).toProvider(
                TeamForgeGroupMembershipProviderProvider.class);
        bind(UserGroupsRolesProvider.class).toProvider(UserGroupsRolesProviderProvider.class);

        // Synchronizers used for user creation are built with entries expiring 10 seconds after
        // write and shared under the UserCreationSynchronizerCache qualifier.
        SynchronizersFactory synchFactory = new SynchronizersFactory.Builder()
                .setExpireAfterWrite(10, TimeUnit.SECONDS)
                .build();

        bind(SynchronizersFactory.class)
                .annotatedWith(UserCreationSynchronizerCache.class)
                .toInstance(synchFactory);

        // Assisted inject builds the factory that creates SlaveUserCapabilityController;
        // DynamicItem then makes it the single capability controller factory Gerrit uses.
        install(new FactoryModuleBuilder()
                .implement(UserCapabilityController.class, SlaveUserCapabilityController.class)
                .build(SlaveUserCapabilityController.Factory.class));
        DynamicItem.bind(binder(), UserCapabilityControllerFactory.class)
                .to(SlaveUserCapabilityController.Factory.class);
        // The master Gerrit URL comes from GerritUrlFromExternalSystemProvider and is held as a
        // singleton, so it is computed once per injector.
        bind(new TypeLiteral<Optional<String>>() {
        }).annotatedWith(GerritMasterUrl.class).toProvider(GerritUrlFromExternalSystemProvider.class).in(Singleton.class);

        // SlaveUiWarning is added as a message of the day.
        DynamicSet.bind(binder(), MessageOfTheDay.class).to(SlaveUiWarning.class);

        // The same pattern as the capability controller: SlaveRefController's factory replaces the
        // ref controller factory.
        install(new FactoryModuleBuilder()
            .implement(RefController.class, SlaveRefController.class)
            .build(SlaveRefController.Factory.class));
        DynamicItem.bind(binder(), RefControllerFactory.class).to(SlaveRefController.Factory.class);

        install(new SlaveProjectsRefreshForcer.Module());
    }

    @Provides
    @Singleton
    WebEnv getSyncEnv(Injector injector, PluginGuiceEnvironment env) {
        List<Module> modules = new ArrayList<>();
        modules.add(new ReplicationSlaveServletModule());
        modules.add(WebEnv.getGerritHttpModule(env));
        Injector webInjector = injector.createChildInjector(modules);
        return new WebEnv(webInjector);
    }

    @Provides
    @Singleton
    ScheduledExecutorService getScheduledExecutorService() {
        // One thread serves every task scheduled through this executor, so tasks run one at a time
        // and a long task delays the others.
        return Executors.newScheduledThreadPool(1);
    }
}
