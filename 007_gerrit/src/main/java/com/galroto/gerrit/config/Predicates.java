/*
 * Static factories for Guava predicates that match notification transport factories and notify
 * configuration entries by forum id.
 */
package com.galroto.gerrit.config;

import com.galroto.gerrit.NotificationTransportFactory;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;
import com.google.common.base.Predicate;

public final class Predicates {

    public static final Predicate<NotificationTransportFactory> canHandle(final String id) {
        return new Predicate<NotificationTransportFactory>() {
            @Override
            public boolean apply(NotificationTransportFactory input) {
                // A null factory never matches; otherwise the factory decides through canHandle.
                return null != input && input.canHandle(id);
            };
        };
    }

    public static final Predicate<TeamForgeNotifyConfig.Config> forumConfig(final String id) {
        return new Predicate<TeamForgeNotifyConfig.Config>() {
            @Override
            public boolean apply(TeamForgeNotifyConfig.Config input) {
                // A null entry never matches. Ids are compared with equals, so the match is exact
                // and case-sensitive.
                return null != input && input.getId().equals(id);
            };
        };
    }
}
