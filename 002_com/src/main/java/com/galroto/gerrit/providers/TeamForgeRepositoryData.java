/*
 * Finds a TeamForge repository and its project id for a Gerrit repository name. It first looks the
 * repository up by the id that TeamForgeRepoIdProvider knows. Failing that, it fetches the whole
 * list of repositories for external systems and matches rows by the end of the repository path.
 * Successful results are kept in a short-lived local cache, and misses return absent and are not
 * cached.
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
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.TimeUnit;

@Singleton
public class TeamForgeRepositoryData {

    private final ScmSoap scmSoap;
    private final TeamForgeRepoIdProvider repoIdProvider;
    /**
     * A private Guava cache owned by this singleton, separate from the Gerrit-managed named
     * caches.
     */
    private final Cache<String, RepositoryData> cache;

    @Inject
    TeamForgeRepositoryData(ScmSoap scmSoap, TeamForgeRepoIdProvider repoIdProvider) {
        this.scmSoap = scmSoap;
        this.repoIdProvider = repoIdProvider;

        // Entries expire five seconds after being written. This only spares repeated SOAP calls in
        // quick bursts, and later changes in TeamForge show up once the entry expires.
        this.cache = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.SECONDS).build();
    }

    public Optional<RepositoryData> get(String repoName) {
        RepositoryData cachedValue = cache.getIfPresent(repoName);
        if (cachedValue != null) {
            return Optional.of(cachedValue);
        }

        // look the repository up by its TeamForge id first
        Optional<String> repoIdOpt = repoIdProvider.get(repoName);
        // The stored repoId comes from the meta data, while the list fallback uses the row's own
        // id.
        if (repoIdOpt.isPresent()) {
            String repoId = repoIdOpt.get();
            Response<RepositoryDO> resp = scmSoap.getRepositoryDataById(repoId);
            // A response without a payload is not final: control falls through to the full list
            // search.
            if (resp.payload().isPresent()) {
                RepositoryDO repositoryDO = resp.payload().get();
                RepositoryData data = new RepositoryData(repoId, repositoryDO.getProjectId(), repositoryDO.getPath(), repositoryDO.getTitle(), repositoryDO.getRepositoryDirectory());
                cache.put(repoName, data);
                return Optional.of(data);
            }
        }

        // otherwise get all repositories and search the right one by its repository path
        Response<RepositorySoapList> repoListResp = scmSoap.getRepositoryListForExternalSystem();
        // This lists every repository on each cache miss where the id lookup did not succeed.
        if (repoListResp.payload().isPresent()) {
            RepositorySoapList repoList = repoListResp.payload().get();
            RepoPathPredicate repoPathPredicate = new RepoPathPredicate(repoName);
            // Matches by whole path segments, so "app" matches "/git/app" but not "/git/webapp". With several
            // matches, the first one in the returned list order is used.
            Optional<RepositorySoapRow> repoOpt = Iterables.tryFind(Lists.newArrayList(repoList.getDataRows()),
                repoPathPredicate);
            if (repoOpt.isPresent()) {
                RepositorySoapRow repositorySoapRow = repoOpt.get();
                RepositoryData data = new RepositoryData(repositorySoapRow.getId(), repositorySoapRow.getProjectId(),
                                    repositorySoapRow.getPath(), repositorySoapRow.getTitle(),
                                    repositorySoapRow.getRepositoryPath());
                cache.put(repoName, data);
                return Optional.of(data);
            }
        }

        // Reached when both the id lookup and the path search fail.
        return Optional.absent();
    }

    /**
     * Immutable value holder with public final fields. The private constructor means only this
     * class creates instances.
     */
    public static class RepositoryData {
        public final String repoId;
        public final String projectId;
        public final String path;
        public final String title;
        public final String directory;

        private RepositoryData(String repoId, String projectId, String path, String title, String directory) {
            this.repoId = repoId;
            this.projectId = projectId;
            this.path = path;
            this.title = title;
            this.directory = directory;
        }
    }

    private static class RepoPathPredicate implements Predicate<RepositorySoapRow> {
        private final String projectName;

        RepoPathPredicate(String projectName) {
            this.projectName = projectName;
        }

        /**
         * With name "app" and path "/git/app", the character at index 8-3-1=4 is '/', so it
         * matches. With "/git/webapp" the character at index 7 is 'b', so it does not. A name that
         * starts with "/" already contains the separator, so the suffix test alone decides.
         */
        @Override
        public boolean apply(RepositorySoapRow input) {
            String path = input.getRepositoryPath();
            return path.endsWith(this.projectName)
                && (path.length() == this.projectName.length() || this.projectName.startsWith("/")
                    || path.charAt(path.length() - this.projectName.length() - 1) == '/');
        }
    }
}
