/*
 * Cache loader that builds a project's notification configuration from its TeamForge refs
 * metadata. load reads the notify configuration entries and converts each into an optional
 * transport with ToNotificationTransportConverter. It passes the results through
 * Optionals.getValues and stores the transports together with the original entries.
 */
package com.galroto.gerrit.config;

import com.galroto.gerrit.NotificationTransport;
import com.galroto.gerrit.Optionals;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.Iterables;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;

import java.util.Collection;

class ConfigLoader extends CacheLoader<Project.NameKey, ProjectForumNotificationConfig> {

    private final RefsMetaProvider refsMetaProvider;
    private final ToNotificationTransportConverter toNotificationTransport;

    @Inject
    ConfigLoader(RefsMetaProvider refsMetaProvider, ToNotificationTransportConverter toNotificationTransport) {
        this.refsMetaProvider = refsMetaProvider;
        this.toNotificationTransport = toNotificationTransport;
    }

    @Override
    public ProjectForumNotificationConfig load(Project.NameKey key) throws Exception {
        RefsMetaProvider.RefsMeta.TeamForge teamForge = refsMetaProvider.getTeamForge(key);
        TeamForgeNotifyConfig notifiConfig = teamForge.repoConfig().getNotifyMetaData();
        Collection<TeamForgeNotifyConfig.Config> configs = notifiConfig.getConfiguration();
        // An entry whose forum id no registered factory handles converts to an absent Optional.
        Iterable<NotificationTransport> transports =  
                Optionals.getValues(Iterables.transform(configs, toNotificationTransport));
        return new ProjectForumNotificationConfig(transports, configs);
    }

}
