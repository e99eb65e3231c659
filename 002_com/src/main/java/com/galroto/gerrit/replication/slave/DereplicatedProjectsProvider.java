/*
 * Computes which local Gerrit projects should no longer be replicated. It combines three sources:
 * the local name-to-ID map from RepositoryNameToIdProvider, the repository list for the configured
 * replica, and the external system's repository list. It keeps the local projects whose IDs are
 * not both actively replicated and known to the external system. Each get call makes fresh SOAP
 * requests.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.ce.soap60.webservices.scm.ReplicaRepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.ReplicaRepositorySoapRow;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Checks which repositories on Gerrit servers are not replicated anymore. Reads repository IDs
 * from {@link ScmSoap} and existing repositories on {@link RepositoryNameToIdProvider}. Returns
 * non-replication repositories from a difference between these two sets.
 */
public class DereplicatedProjectsProvider implements Provider<Iterable<Project.NameKey>> {

    /**
     * Stateless shared function that pulls the repository ID out of a replica row.
     */
    private static final Function<ReplicaRepositorySoapRow, String> TO_REPO_ID =
            new ReplicationToRepositoryIdConverter();

    /**
     * Drops rows whose status is PENDING_REMOVAL, so repositories being removed count as not
     * replicated.
     */
    private static final ActiveReplicaPredicate ONLY_ACTIVE = new ActiveReplicaPredicate();

    private final ReplicationSlaveConfig slaveCfg;
    private final ScmSoap scmSoap;
    private final RepositoryNameToIdProvider reposProvider;

    @Inject
    DereplicatedProjectsProvider(ReplicationSlaveConfig slaveCfg, ScmSoap scmSoap,
            RepositoryNameToIdProvider reposProvider) {
        this.slaveCfg = slaveCfg;
        this.scmSoap = scmSoap;
        this.reposProvider = reposProvider;
    }

    @Override
    public Iterable<Project.NameKey> get() {
        final Map<Project.NameKey, String> existingRepos = reposProvider.get();
        // With no local repositories there is nothing to report, and no SOAP call is made.
        if (existingRepos.isEmpty()) return Collections.emptySet();

        // Replica Repository IDs
        final Response<ReplicaRepositorySoapList> tfReplicaReposOpt =
                scmSoap.getReplicaRepositoryList(slaveCfg.getReplicaId());
        // The two failure modes are handled differently. A missing replica list marks every local
        // project as dereplicated. A response carrying an exception returns nothing, so a failed
        // call does not mark any project.
        if (tfReplicaReposOpt.isMissing()) {
            return existingRepos.keySet();
        } else if (tfReplicaReposOpt.exception().isPresent()) {
            return Collections.emptySet();
        }
        final Iterable<String> tfReplicaRepos =
                FluentIterable.from(Arrays.asList(tfReplicaReposOpt.payload().get().getDataRows()))
                .filter(ONLY_ACTIVE).transform(TO_REPO_ID).toList();

        // Example: local map {a→1, b→2, c→3}, active replica IDs [1,2], external IDs {1,3}. a is
        // replicated and existing, so it is excluded. b is not existing and c is not replicated,
        // so the result is {b, c}.
        final IsReplicatedRepository isReplicated = new IsReplicatedRepository(tfReplicaRepos);
        final IsExistingRepository isExisting = new IsExistingRepository();
        final Predicate<String> isDereplicated =
                Predicates.not(Predicates.and(isReplicated, isExisting));

        // The result is a filtered view, so the predicates run when the caller iterates it,
        // against the lists fetched during this call.
        return Maps.filterValues(existingRepos, isDereplicated).keySet();
    }

    /**
     * Created once per get call. Its constructor fetches the external system's repository list a
     * single time, and apply reuses that list.
     */
    private class IsExistingRepository implements Predicate<String> {

        private final Optional<Set<String>> existingRepositories;

        IsExistingRepository() {
            final Response<RepositorySoapList> repoListOpt = scmSoap.getRepositoryListForExternalSystem();
            if (!repoListOpt.payload().isPresent()) {
                existingRepositories = Optional.absent();
                return;
            }
            final Set<RepositorySoapRow> repos = Sets.newHashSet(repoListOpt.payload().get().getDataRows());
            final Set<String> repoIds = FluentIterable.from(repos)
                    .transform(new Function<RepositorySoapRow, String>() {
                        @Override
                        public String apply(RepositorySoapRow input) {
                            return input.getId();
                        }
                    }).toSet();
            existingRepositories = Optional.of(repoIds);
        }

        @Override
        public boolean apply(String input) {
            // If that list could not be fetched, every ID counts as existing, and the outcome then
            // rests on the replica list alone.
            return !existingRepositories.isPresent() || existingRepositories.get().contains(input);
        }
    }

    private static class IsReplicatedRepository implements Predicate<String> {

        private final Iterable<String> repoIds;

        IsReplicatedRepository(Iterable<String> replicaRepos) {
            this.repoIds = replicaRepos;
        }

        @Override
        public boolean apply(String input) {
            // Iterables.contains scans the replica ID list linearly for each local repository
            // checked.
            return Iterables.contains(repoIds, input);
        }
    }

    private static class ReplicationToRepositoryIdConverter implements Function<ReplicaRepositorySoapRow, String> {
        @Override
        public String apply(ReplicaRepositorySoapRow input) {
            return input.getRepositoryId();
        }
    }

    private static class ActiveReplicaPredicate implements Predicate<ReplicaRepositorySoapRow> {
        @Override
        public boolean apply(ReplicaRepositorySoapRow input) {
            return !"PENDING_REMOVAL".equals(input.getStatus());
        }
    }
}
