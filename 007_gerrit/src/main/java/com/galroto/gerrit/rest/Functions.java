/*
 * Guava functions that convert between stored notification metadata (TeamForgeNotifyConfig.Config)
 * and the REST-facing NotificationConfig. The two static converters copy the id and both flags in
 * either direction and pass null through. ToNotficationConfig is built per project through an
 * assisted-inject factory. It also replaces the title with the matching forum's title when that
 * forum is found and the user may view it.
 */
package com.galroto.gerrit.rest;

import com.galroto.ce.soap60.webservices.discussion.Forum2SoapList;
import com.galroto.ce.soap60.webservices.discussion.Forum2SoapRow;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig.Config;
import com.galroto.gerrit.providers.TeamForgeRepositoryData;
import com.galroto.gerrit.providers.TeamForgeRepositoryData.RepositoryData;
import com.galroto.gerrit.teamforge.DiscussionSoap;
import com.galroto.gerrit.transports.forum.TeamForgeForumAccess;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

public class Functions {
    /**
     * The title is left as the transport id, because the NotificationConfig constructor sets it
     * that way.
     */
    public static final Function<Config, NotificationConfig> TO_NOTIFY_CONFIG = new Function<Config, NotificationConfig>() {

        @Override
        public NotificationConfig apply(Config input) {
            if (input == null) {
                return null;
            }
            return new NotificationConfig(input.getId(), input.isRefUpdates(), input.isHistoryProtection());
        }
    };


    static final Function<NotificationConfig, Config> TO_NOTIFY_META_DATA = new Function<NotificationConfig, Config>() {

        @Override
        public Config apply(NotificationConfig input) {
            if (input == null) {
                return null;
            }
            // Only the id and the two flags are stored, so a title set on the input is dropped.
            Config config = new TeamForgeNotifyConfig.Config(input.transportId);
            config.setRefUpdates(input.refUpdates);
            config.setHistoryProtection(input.historyProtection);
            return config;
        }
    };

    public static class ToNotficationConfig implements Function<Config, NotificationConfig> {

        /**
         * This is fetched once in the constructor with one SOAP call. It is absent when the
         * project has no repository data, and in that case every title stays the id.
         */
        private final Optional<Forum2SoapList> forums;
        private final TeamForgeForumAccess forumAccess;

        public interface Factory {
            ToNotficationConfig create(String project);
        }

        @Inject
        ToNotficationConfig(DiscussionSoap discuss, TeamForgeForumAccess forumAccess,
                TeamForgeRepositoryData repoDataProvider, @Assisted String projectName) {
            this.forumAccess = forumAccess;
            Optional<RepositoryData> repoData = repoDataProvider.get(projectName);

            if (repoData.isPresent()) {
                forums = discuss.getForumList2(repoData.get().projectId).payload();
            } else {
                forums = Optional.absent();
            }
        }

        @Override
        public NotificationConfig apply(final Config input) {
            // The title starts as the id. It stays the id when the id is empty, the forum list is
            // absent, no forum row has that id, or the forum is not viewable.
            NotificationConfig config = new NotificationConfig(input.getId(), input.isRefUpdates(),
                    input.isHistoryProtection());

            if (!Strings.isNullOrEmpty(input.getId())) {
                if (forums.isPresent()) {
                    List<Forum2SoapRow> forumList = Lists.newArrayList(forums.get().getDataRows());
                    Optional<Forum2SoapRow> forumNameOpt = Iterables.tryFind(forumList,
                            new Predicate<Forum2SoapRow>() {
                                @Override
                                public boolean apply(Forum2SoapRow row) {
                                    // A forum matches when its id equals the configuration's
                                    // transport id, and the first match is used.
                                    return row.getId().equals(input.getId());
                                }
                            });

                    if (forumNameOpt.isPresent()) {
                        Forum2SoapRow forum = forumNameOpt.get();

                        // Visibility is checked against the forum's own project id, not the Gerrit
                        // project name.
                        if (forumAccess.canViewById(forum.getProjectId(), forum.getId())) {
                            config.title = forum.getTitle();
                        }
                    }
                }
            }
            return config;
        }
    }

    /**
     * Holder for constants and nested types; it cannot be instantiated.
     */
    private Functions() {
    }
}
