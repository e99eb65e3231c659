/*
 * Turns a notify configuration entry into a notification transport by using the factories in a
 * Gerrit DynamicSet.
 */
package com.galroto.gerrit.config;

import com.galroto.gerrit.NotificationTransport;
import com.galroto.gerrit.NotificationTransportFactory;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
class ToNotificationTransportConverter implements
        Function<TeamForgeNotifyConfig.Config, Optional<NotificationTransport>> {

    private final DynamicSet<NotificationTransportFactory> factories;

    @Inject
    ToNotificationTransportConverter(DynamicSet<NotificationTransportFactory> factories) {
        this.factories = factories;
    }

    @Override
    public Optional<NotificationTransport> apply(TeamForgeNotifyConfig.Config input) {
        String forumId = input.getId();
        // tryFind returns the first factory in the set's iteration order whose canHandle accepts
        // the forum id, so when several match, only that first one is used.
        Optional<NotificationTransportFactory> factory = 
                Iterables.tryFind(this.factories, Predicates.canHandle(forumId));
        if (factory.isPresent()) {
            // The transport is created for the same forum id that was matched.
            return Optional.of(factory.get().create(forumId));
        }
        // With no matching factory, absent is returned rather than null, so getValues in
        // ConfigLoader receives an Optional for every entry.
        return Optional.absent();
    }

}
