/*
 * Looks up the notification transports for the project that an event belongs to.
 */
package com.galroto.gerrit.config;

import com.galroto.gerrit.NotificationEvent;
import com.galroto.gerrit.NotificationTransport;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ProjectNotificationConfigProvider {

    private final ProjectForumNotificationConfig.Cache forumCache;

    @Inject
    ProjectNotificationConfigProvider(ProjectForumNotificationConfig.Cache forumCache) {
        this.forumCache = forumCache;
    }

    public Iterable<NotificationTransport> get(NotificationEvent event) {
        // The event's project name is wrapped in a Project.NameKey to key the forum cache, and the
        // first call for a project runs ConfigLoader.
        ProjectForumNotificationConfig forumConfig = this.forumCache.get(new Project.NameKey(event.getProject()));
        return forumConfig.getTransports();
    }
}
