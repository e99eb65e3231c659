/*
 * The entry point the REST views use for notification configuration: resource parsing, listing,
 * suggestions, update and delete. Listing, update and delete go to NotificationConfigManager;
 * update supplies the action that replaces a matching configuration. Suggestions are collected
 * from every registered NotificationTransportNameSuggester, using the project name and the query.
 */
package com.galroto.gerrit.rest;

import com.galroto.gerrit.NotificationTransportNameSuggester;
import com.galroto.gerrit.NotificationTransportNameSuggester.Suggestion;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig.Config;
import com.galroto.gerrit.rest.NotificationConfigManager.Input;
import com.galroto.gerrit.rest.NotificationConfigManager.ModifyAction;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.restapi.IdString;
import com.google.gerrit.server.project.ProjectResource;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.HashSet;

@Singleton
public class NotificationConfigControl {
    private final NotificationConfigManager notificationConfigManager;
    private final DynamicSet<NotificationTransportNameSuggester> suggesters;

    @Inject
    NotificationConfigControl(NotificationConfigManager notificationConfigManager,
            DynamicSet<NotificationTransportNameSuggester> suggesters) {
        this.suggesters = suggesters;
        this.notificationConfigManager = notificationConfigManager;
    }

    /**
     * Get the NotificationConfigResource
     *
     * @param projectId name of the project
     * @return the NotificationConfigResource object
     */
    public NotificationConfigResource parse(IdString projectId) {
        // Builds a bare resource with no notifications and error code 0; nothing is looked up or
        // checked here.
        return new NotificationConfigResource(projectId.get());
    }

    public Object fill(ProjectResource resource) {
        return notificationConfigManager.list(resource);
    }

    public Iterable<Suggestion> suggest(final ProjectResource resource, final String query) {
        // The result is a lazy view, so each suggester runs only when the caller iterates it.
        return Iterables.concat(Iterables.transform(suggesters,
                new Function<NotificationTransportNameSuggester, Collection<Suggestion>>() {
                    @Override
                    public Collection<Suggestion> apply(NotificationTransportNameSuggester input) {
                        return input.suggest(resource.getName(), query);
                    }
                }));
    }

    public Object update(ProjectResource resource, Input input) {
        return notificationConfigManager.modify(resource, input, new ModifyAction() {
            @Override
            public Collection<Config> doAction(Collection<Config> config,
                    Config input) {

                // Works on a copy so that the collection read from the stored metadata is never
                // changed.
                HashSet<Config> mutated = Sets.newHashSet(config);

                // HashSet.add keeps an existing equal element, so that element is removed first to
                // make the new flags replace it.
                mutated.remove(input);
                mutated.add(input);
                return mutated;
             }
        });
    }

    public Object delete(ProjectResource resource, Input input) {
        // Removal skips the forum permission check, so a configuration can be deleted even when
        // its forum can no longer be modified.
        return notificationConfigManager.remove(resource, input);
    }
}
