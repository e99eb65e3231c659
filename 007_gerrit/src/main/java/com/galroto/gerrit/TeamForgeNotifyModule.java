/*
 * Main Guice module of the plugin. On anything but a slave it installs the ORC or no-ORC
 * notification module according to configuration. It also installs the cache registration and
 * persistence modules, plus the REST, mail template, meta, dispatcher, forum transport and commit
 * object modules. Listeners are wired into Gerrit's dynamic sets. The module declares the plugin's
 * own sets for transport factories and name suggesters, so modules can bind implementations into
 * them. The cache initializer is an eager singleton, so caches are prepared when the injector is
 * created, not on first use.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.galroto.gerrit.commit_object.TeamForgeCommitObjectModule;
import com.galroto.gerrit.config.ProjectForumNotificationConfig;
import com.galroto.gerrit.events.PushNotificationEvent;
import com.galroto.gerrit.meta.TeamForgeMetaModule;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.galroto.gerrit.rest.RestModule;
import com.galroto.gerrit.template.MailTemplateModule;
import com.galroto.gerrit.transports.forum.TeamForgeForumNotificationModule;
import com.galroto.gerrit.transports.orc.NoOrcNotificationModule;
import com.galroto.gerrit.transports.orc.OrcNotificationModule;
import com.google.gerrit.audit.AuditListener;
import com.google.gerrit.common.UserScopedEventListener;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.webui.TopMenu;
import com.google.inject.Inject;
import com.google.inject.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

public class TeamForgeNotifyModule extends DynamicSetModule {
  private final ConfigurationModuleHelper configurationHelper;
  private final CacheRegistrationModule cacheModule;

  @Inject
  TeamForgeNotifyModule(ConfigurationModuleHelper configurationHelper,
      CacheRegistrationModule cacheModule) {
    this.configurationHelper = configurationHelper;
    this.cacheModule = cacheModule;
  }

  @Override
  protected void configure() {
    // On a slave, configure returns before anything is installed, so none of the listeners, caches
    // or transports below are bound there.
    if (ReplicationMode.SLAVE == configurationHelper.getReplicationMode()) {
      return;
    }
    if (configurationHelper.getOrcNotificationsSupported()) {
      install(new OrcNotificationModule());
    } else {
      install(new NoOrcNotificationModule());
    }
    // The injected instance is installed, not a new one, because it carries the configuration
    // helper it needs.
    install(cacheModule);
    install(PersistentCacheInitializer.module());
    install(new RestModule());
    install(new MailTemplateModule());
    install(new TeamForgeMetaModule());
    install(new NotificationDispatcher.Module());
    install(new TeamForgeForumNotificationModule());
    install(ProjectForumNotificationConfig.Cache.MODULE);
    install(TeamForgeExtendedRepositoryDataProvider.MODULE);
    // Generates the PushNotificationEvent.Factory implementation that ChangeNotificationListener
    // uses to wrap ref updates.
    factory(PushNotificationEvent.Factory.class);

    // Declaring the sets lets DynamicSet of factories and of suggesters be injected even when no
    // member is bound.
    DynamicSet.setOf(binder(), NotificationTransportFactory.class);
    DynamicSet.setOf(binder(), NotificationTransportNameSuggester.class);

    bind(PersistentCacheInitializer.class);
    // Created as the injector is built. Both the concrete class and the base type resolve to one
    // instance, because the class is a singleton.
    bind(PluginCacheInitializer.class).to(PersistentCacheInitializer.class)
        .asEagerSingleton();

    // Registered as a lifecycle listener so Gerrit calls start and stop, and as an event listener
    // so Gerrit hands it the events its user may see.
    bindDynamicSet(LifecycleListener.class, ChangeNotificationListener.class);
    // Both registrations yield the same singleton instance, so start, stop and events all reach
    // one listener.
    bindDynamicSet(UserScopedEventListener.class, ChangeNotificationListener.class);
    bindDynamicSet(AuditListener.class, NotificationAuditListener.class);
    bindDynamicSet(TopMenu.class, NotificationTopMenu.class);
    install(new TeamForgeCommitObjectModule());
  }
  
  /**
   * A single-thread scheduled pool, created once per injector and shared by everything here that
   * injects ScheduledExecutorService.
   */
  @Provides
  @Singleton 
  ScheduledExecutorService getSerScheduledExecutorService(){
	  return Executors.newScheduledThreadPool(1);
  }
}
