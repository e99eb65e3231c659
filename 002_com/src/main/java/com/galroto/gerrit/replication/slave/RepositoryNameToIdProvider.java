/*
 * Builds a map from Gerrit project names to TeamForge repository ids, covering only the projects
 * that none of the five injected predicates matches. get takes every project from the project
 * cache and filters it with those predicates. It looks up each remaining name through
 * repoIdProvider and reduces the resulting map of Optional ids to plain strings with
 * Optionals.getValues. Nothing is cached, so the map is rebuilt from the cache and the provider on
 * every call.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.Optionals;
import com.galroto.gerrit.predicates.IsAllProject;
import com.galroto.gerrit.predicates.IsAllUsers;
import com.galroto.gerrit.predicates.IsParentProject;
import com.galroto.gerrit.predicates.IsRemovedParentProject;
import com.galroto.gerrit.predicates.IsTeamForgeManagedProject;
import com.galroto.gerrit.providers.TeamForgeRepoIdProvider;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Map;

import javax.inject.Inject;

@Singleton
class RepositoryNameToIdProvider implements Provider<Map<Project.NameKey, String>> {
    private final ProjectCache projectCache;
    private final IsAllProject isAllProject;
    private final IsAllUsers isAllUsers;
    private final IsParentProject isParentProject;
    private final IsRemovedParentProject isRemovedParentProject;
    private final IsTeamForgeManagedProject isTeamForgeManagedProject;
    private final TeamForgeRepoIdProvider repoIdProvider;
    /**
     * Wraps repoIdProvider.get on the project's name string. The lookup returns an Optional, so a
     * project without a repository id still gets a map entry at this stage.
     */
    private final Function<Project.NameKey, Optional<String>> repoNameToIdConverter;

    @Inject
    RepositoryNameToIdProvider(final ProjectCache projectCache,
            final IsAllProject isAllProject,
            final IsAllUsers isAllUsers,
            final IsParentProject isParentProject,
            final IsRemovedParentProject isRemovedParentProject,
            final IsTeamForgeManagedProject isTeamForgeManagedProject,
            final TeamForgeRepoIdProvider repoProvider) {

        this.projectCache = projectCache;
        this.isAllProject = isAllProject;
        this.isAllUsers = isAllUsers;
        this.isParentProject = isParentProject;
        this.isRemovedParentProject = isRemovedParentProject;
        this.isTeamForgeManagedProject = isTeamForgeManagedProject;
        this.repoIdProvider = repoProvider;

        this.repoNameToIdConverter = new Function<Project.NameKey, Optional<String>>() {
            @Override
            public Optional<String> apply(final Project.NameKey repository) {
                return RepositoryNameToIdProvider.this.repoIdProvider.get(repository.get());
            }
        };
    }

    @Override
    public Map<Project.NameKey, String> get() {
        Iterable<Project.NameKey> allGerritProjects = this.projectCache.all();
        // Predicates.or is true as soon as one predicate matches, and not inverts it. A project is
        // therefore kept only when all five predicates reject it.
        Predicate<Project.NameKey> predicate = Predicates.not(Predicates.or(this.isAllProject,
            this.isAllUsers,
            this.isParentProject,
            this.isTeamForgeManagedProject,
            this.isRemovedParentProject));
        // Filtered project names become the keys, and each value is the converter's Optional id.
        // Absent ids are not dropped here; they are handed to Optionals.getValues below.
        Map<Project.NameKey, Optional<String>> repos = FluentIterable.from(allGerritProjects).filter(predicate)
                .toMap(this.repoNameToIdConverter);

        return Optionals.getValues(repos);
    }

}
