/*
 * Holds one project's notification transports together with the configuration entries they were
 * built from. The nested Cache wraps a named Guava LoadingCache keyed by project name, and
 * ConfigLoader builds its entries. Each project's configuration is therefore loaded on first
 * request and reused until invalidated.
 */
package com.galroto.gerrit.config;

import com.galroto.gerrit.NotificationTransport;
import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.Collection;

public class ProjectForumNotificationConfig {

    @Singleton
    public static class Cache {
        
        private static final String CACHE_NAME = "project_forum_notification_config";
        /**
         * ConfigLoader is registered here as the loader that builds the value for a missing key.
         */
        public static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(
                CACHE_NAME, Project.NameKey.class, 
                    ProjectForumNotificationConfig.class, ConfigLoader.class);
        private final LoadingCache<Project.NameKey, ProjectForumNotificationConfig> cache;

        @Inject
        Cache(@Named(CACHE_NAME)LoadingCache<Project.NameKey, ProjectForumNotificationConfig> cache) {   
            this.cache = cache;
        }

        public ProjectForumNotificationConfig get(Project.NameKey project) {
            // getUnchecked loads the value on a miss, and a checked exception from the loader
            // surfaces as an unchecked Guava exception rather than a declared one.
            return this.cache.getUnchecked(project);
        }
        
        public void invalidate(Project.NameKey project) {
            // Drops the cached entry so the next get rebuilds it from the current metadata.
            this.cache.invalidate(project);
        }
    }
    
    private final Iterable<NotificationTransport> transports;
    private final Collection<TeamForgeNotifyConfig.Config> configs;
    
    /**
     * Package-private, so only code in this package, such as ConfigLoader, creates values.
     */
    ProjectForumNotificationConfig(Iterable<NotificationTransport> transports, 
            Collection<TeamForgeNotifyConfig.Config> configs) {
        this.transports = transports;
        this.configs = configs;
    }

    public Iterable<NotificationTransport> getTransports() {
        return transports;
    }

    public Collection<TeamForgeNotifyConfig.Config> getConfigs() {
        return configs;
    }

}
