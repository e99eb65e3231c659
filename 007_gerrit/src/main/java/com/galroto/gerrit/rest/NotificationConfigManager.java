/*
 * Reads, changes and saves a project's notification configurations, which are kept in its refs
 * meta. The public list, remove and modify methods all go through the private modify. It first
 * checks that the current user owns the project, then optionally checks that the input's forum may
 * be modified. performModification then loads the stored configurations and applies a
 * ModifyAction. When there is input, it writes the result back through RepositoryConfigSaver after
 * invalidating the config cache. The outcome is a NotificationConfigResource with either the
 * converted configurations or an error code.
 */
package com.galroto.gerrit.rest;

import com.galroto.gerrit.config.ProjectForumNotificationConfig;
import com.galroto.gerrit.meta.TeamForgeConfig;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig.Config;
import com.galroto.gerrit.meta.TeamForgeRepoConfigUpdate;
import com.galroto.gerrit.providers.RefsMetaProvider.RefsMeta;
import com.galroto.gerrit.transports.forum.TeamForgeForumAccess;
import com.galroto.gerrit.workers.RepositoryConfigSaver;
import com.galroto.gerrit.workers.RepositoryConfigSaver.LockFailureException;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.Project.NameKey;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.ProjectResource;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NotificationConfigManager {
    /**
     * When transportId is null, getNewConfig builds no Config, and the action receives null.
     */
    static class Input {
        public String transportId;
        public boolean refUpdates;
        public boolean historyProtection;

    }

    /**
     * Receives the stored configurations and the Config built from the input, which may be null,
     * and returns the collection to keep and save.
     */
    public static interface ModifyAction {
        Collection<Config> doAction(Collection<Config> config, Config input);
    }

    private static final Logger LOG = LoggerFactory.getLogger(NotificationConfigControl.class);

    private final ProjectCache projectCache;
    private final TeamForgeForumAccess forumAccess;
    private final RefsMetaFactory refsMetaFactory;
    private final RepositoryConfigSaver configSaver;
    private final Provider<CurrentUser> userProvider;
    private final Functions.ToNotficationConfig.Factory toNotificationConfigFactory;
    private final ProjectForumNotificationConfig.Cache configCache;


    @Inject
    NotificationConfigManager(ProjectCache projectCache, TeamForgeForumAccess forumRbac,
            RefsMetaFactory refsMetaFactory, Provider<CurrentUser> userProvider, ProjectForumNotificationConfig.Cache configCache,
            Functions.ToNotficationConfig.Factory toNotificationConfigFactory,
            RepositoryConfigSaver configSaver) {
        this.forumAccess = forumRbac;
        this.refsMetaFactory = refsMetaFactory;
        this.configCache = configCache;
        this.toNotificationConfigFactory = toNotificationConfigFactory;
        this.userProvider = userProvider;
        this.projectCache = projectCache;
        this.configSaver = configSaver;
    }

    /**
     * The null input means no forum check, a null Config for the action, and no save. The stored
     * collection is returned as read.
     */
    public Object list(ProjectResource resource) {
        return modify(resource, null, new ModifyAction() {

            @Override
            public Collection<Config> doAction(Collection<Config> config,
                    Config input) {
                return config;
            }
        });
    }

    public Object remove(ProjectResource resource, Input input) {
        // Passing false skips the canModify check, so removal needs owner rights only.
        return modify(resource, input, new ModifyAction() {

            @Override
            public Collection<Config> doAction(Collection<Config> config,
                    Config input) {
                HashSet<Config> mutated = Sets.newHashSet(config);

                mutated.remove(input);
                return mutated;
            }
        }, false);
    }

    public Object modify(ProjectResource resource, Input input, ModifyAction action) {
        // Public modify always checks forum permissions when input is given.
        return modify(resource, input, action, true);
    }

    public Optional<Collection<Config>> performModification(IdentifiedUser user, String projectName, String commitMsg, ModifyAction action) {
        // This path has no owner or forum check. The fresh Input has a null transportId, so the
        // action gets a null Config. Because the Input itself is not null, the result is always
        // saved.
        return performModification(new Input(), user, new NameKey(projectName), commitMsg, action);
    }

    /**
     * Error codes are: 1 when the user is not an owner or the project is not cached, 2 when the
     * forum cannot be modified, and 3 when no configuration results or it cannot be saved.
     */
    private Object modify(ProjectResource projectResource, Input input, ModifyAction action, boolean checkForumPermissions) {
        NameKey projectName = projectResource.getNameKey();
        NotificationConfigResource resource = new NotificationConfigResource(projectResource.getName());

        // An uncached project also fails here, because getProjectControl returns null and that
        // counts as not an owner.
        if (!hasOwnerRights(userProvider.get(), projectName)) {
            LOG.debug("User {} has no owner permission to project: {}", userProvider.get().getUserName(),
                    projectName.get());
            resource.setErrorCode(1);
            return resource;
        }

        if (checkForumPermissions && input != null) {
            if (!forumAccess.canModify(resource.getProjectName(), input.transportId)) {
                // Echoes the rejected configuration back. Optional.fromNullable(...).asSet() gives
                // an empty list when transportId is null and one element otherwise.
                ImmutableList<NotificationConfig> invalidForum = ImmutableList.copyOf(Iterables.transform(
                        Optional.fromNullable(getNewConfig(input)).asSet(),
                        Functions.TO_NOTIFY_CONFIG));
                resource.setNotifications(invalidForum);
                resource.setErrorCode(2);
                return resource;
            }
        }

        IdentifiedUser user = (IdentifiedUser)userProvider.get();
        Optional<Collection<Config>> newConfig = performModification(input, user, projectName, "Update notification configuration", action);

        // Absent only when saving failed; the cause has already been logged in saveConfiguration.
        if (!newConfig.isPresent()) {
            resource.setErrorCode(3);
            return resource;
        }

        // A new per-project converter fetches the forum list once, and copying into a list runs
        // the conversion now, once per configuration.
        LinkedList<NotificationConfig> notifications = Lists.newLinkedList(Iterables.transform(newConfig.get(),
                toNotificationConfigFactory.create(resource.getProjectName())));

        resource.setNotifications(notifications);
        return resource;
    }

    /**
     * Applies the action to the configuration read from refs meta. It saves only when input is
     * non-null, which keeps list read-only. Nothing is returned if saving fails.
     */
    private Optional<Collection<Config>> performModification(Input input,
            IdentifiedUser user, NameKey projectName, String commitMsg, ModifyAction action) {

        // A fresh RefsMeta is created for each call, so each modification reads the current stored
        // state.
        RefsMeta refsMeta = refsMetaFactory.create(projectName);
        TeamForgeRepoConfigUpdate update = refsMeta.teamforge().repoConfigUpdate();
        update.setAuthor(user);
        update.setMessage(commitMsg);
        TeamForgeNotifyConfig metaData = update.getTfRepoConfig().getNotifyMetaData();
        Config config = getNewConfig(input);
        // The action's result is what gets saved and returned; the shown actions copy before
        // mutating.
        Collection<Config> newConfig = action.doAction(metaData.getConfiguration(), config);

        if (input != null) {
            // The TeamForge config is loaded only on the save path.
            TeamForgeConfig teamForgeMeta = refsMeta.teamforge().config();
            try {
                saveConfiguration(projectName, update, teamForgeMeta, newConfig);
            } catch (IllegalStateException e) {
                // saveConfiguration turns I/O and lock failures into IllegalStateException, and
                // these become the absent result that modify reports as error 3.
                return Optional.absent();
            }
        }

        return Optional.of(newConfig);
    }

    private void saveConfiguration(NameKey projectName,
            TeamForgeRepoConfigUpdate update, TeamForgeConfig teamForgeMeta, Collection<Config> newConfig) {
        // The new metadata is set on the update before saving. The cache is invalidated even if
        // the save below fails.
        update.getTfRepoConfig().setNotificationMetaData(new TeamForgeNotifyConfig(newConfig));
        configCache.invalidate(projectName);

        try {
            // I/O and lock failures are logged and passed to the caller as an unchecked
            // exception.
            configSaver.save(update, teamForgeMeta, projectCache.get(projectName).getProject());
        } catch (IOException e) {
            logError(projectName, e);
            throw new IllegalStateException(e);
        } catch (LockFailureException e) {
            logError(projectName, e);
            throw new IllegalStateException(e);
        }
    }

    private void logError(NameKey projectName, Exception e) {
        String msg = String.format("Notification configuration failed for project %s", projectName.get());

        LOG.error(msg, e);
    }

    private Config getNewConfig(Input input) {
        // Null input (list) and a missing transport id both give no Config.
        if (input == null || input.transportId == null) {
            return null;
        }
            Config config = new Config(input.transportId);
            config.setHistoryProtection(input.historyProtection);
            config.setRefUpdates(input.refUpdates);
            return config;

    }

    /**
     * False when the project is not in the cache, because no control can be built for it.
     */
    private boolean hasOwnerRights(CurrentUser user, NameKey projectName) {
        ProjectControl pctl =  getProjectControl(user, projectName);

        if (pctl != null) {
            return pctl.isOwner();
        } else {
            return false;
        }

    }

    private ProjectControl getProjectControl(CurrentUser user, NameKey projectName) {
        ProjectState state = projectCache.get(projectName);
        // ProjectCache.get gives null for an unknown project; that case is logged and treated as
        // having no control.
        if (state == null) {
            LOG.info("Cannot get state for project: {}", projectName.get());
            return null;
        }
        return state.controlFor(user);
    }
}
