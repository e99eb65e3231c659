/*
 * Resolves a repository name to its TeamForge repository data (ids, path, title, directory),
 * keeping each result for five seconds after it is written. A lookup first tries the short-lived
 * cache, then fetches by repository id via SOAP when the id provider knows the name, and finally
 * scans the repository list for the external system, matching rows by repository path. Only found
 * results are cached; a miss runs the full lookup again on every call.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.galroto.gerrit.teamforge.RepositoryDO;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.TimeUnit;

@Singleton
public class TeamForgeRepositoryData {
    private final ScmSoap scmSoap;
    private final TeamForgeRepoIdProvider repoIdProvider;
    /**
     * Keyed by the requested repository name, not by repo id, so both lookup paths store under the
     * same key.
     */
    private final Cache<String, RepositoryData> cache;

    public static class RepositoryData {
        public final String repoId;
        public final String projectId;
        public final String path;
        public final String title;
        public final String directory;

        private RepositoryData(String repoId, String projectId, String path,
                               String title, String directory) {
            this.repoId = repoId;
            this.projectId = projectId;
            this.path = path;
            this.title = title;
            this.directory = directory;
        }
    }

    @Inject
    TeamForgeRepositoryData(ScmSoap scmSoap, TeamForgeRepoIdProvider repoIdProvider) {
        this.scmSoap = scmSoap;
        this.repoIdProvider = repoIdProvider;
        // Entries expire five seconds after being put, so a repository changed in TeamForge shows
        // up here within that window.
        this.cache = CacheBuilder.
                newBuilder().
                expireAfterWrite(5, TimeUnit.SECONDS).
                build();
    }

    public Optional<RepositoryData> get(String repoName) {
        RepositoryData cachedValue = cache.getIfPresent(repoName);
        if (cachedValue != null) {
            return Optional.of(cachedValue);
        }

        Optional<String> repoIdOpt = repoIdProvider.get(repoName);
        if (repoIdOpt.isPresent()) {
            final String repoId = repoIdOpt.get();
            Response<RepositoryDO> resp = scmSoap.getRepositoryDataById(repoId);
            // If the by-id call returns no payload, the method does not give up but falls through
            // to the list scan below.
            if (resp.payload().isPresent()) {
                final RepositoryDO repositoryDO = resp.payload().get();
                RepositoryData data = new RepositoryData(repoId,
                        repositoryDO.getProjectId(),
                        repositoryDO.getPath(),
                        repositoryDO.getTitle(),
                        repositoryDO.getRepositoryDirectory());
                cache.put(repoName, data);
                return Optional.of(data);
            }

        }

        Response<RepositorySoapList> repoListResp = scmSoap.getRepositoryListForExternalSystem();
        if (repoListResp.payload().isPresent()) {
            final RepositorySoapList repoList = repoListResp.payload().get();
            final RepoPathPredicate repoPathPredicate = new RepoPathPredicate(repoName);
            // The rows are copied into a HashSet before the search, so when several rows match,
            // which one is picked follows hash order, not list order.
            final Optional<RepositorySoapRow> repoOpt = Iterables.tryFind(Sets.newHashSet(repoList.getDataRows()),
                    repoPathPredicate);
            if (repoOpt.isPresent()) {
                final RepositorySoapRow repositorySoapRow = repoOpt.get();
                // The list row supplies the id from the row itself and uses its repository path as
                // the directory field.
                RepositoryData data = new RepositoryData(repositorySoapRow.getId(),
                        repositorySoapRow.getProjectId(),
                        repositorySoapRow.getPath(),
                        repositorySoapRow.getTitle(),
                        repositorySoapRow.getRepositoryPath());
                cache.put(repoName, data);
                return Optional.of(data);
            }
        }

        return Optional.absent();
    }

    private static class RepoPathPredicate implements Predicate<RepositorySoapRow> {
        private final String projectName;

        RepoPathPredicate(String projectName) {
            this.projectName = projectName;
        }

        @Override
        public boolean apply(RepositorySoapRow input) {
            final String path = input.getRepositoryPath();
            // A path matches when it equals the name or ends with a slash plus the name; for name
            // "foo/bar", "foo/bar" and "scm/foo/bar" match, "xfoo/bar" does not.
            return path.equals(projectName) || path.endsWith("/" + projectName);
        }
    }
}
