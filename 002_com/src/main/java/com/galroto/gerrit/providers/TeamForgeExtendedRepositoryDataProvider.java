/*
 * Resolves the TeamForge metadata for a Gerrit repository name, including the path of the
 * TeamForge project that owns it. get first checks a Gerrit-managed cache. On a miss it tries the
 * repository meta data, then falls back to TeamForgeRepositoryData. In both cases the project path
 * is fetched over SOAP when it is not already known. Successful results are cached under the
 * repository name, and failures return absent without being cached. Listener shares the same named
 * cache and drops an entry when the listener base class reports an update for that project.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.ProjectSoapDO;
import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.meta.TeamForgeRepoMetaDataProvider;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForgeExtendedRepositoryDataProvider {

    /**
     * Installs the named cache for CACHE_NAME and registers Listener for reference updates. Both
     * bindings use the same CACHE_NAME, so the cache that get fills is the one the listener
     * invalidates.
     */
    public static final AbstractModule MODULE = new AbstractModule() {
        @Override
        protected void configure() {
            install(GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class, TeamForgeRepoMetaData.class));

            DynamicSet.bind(binder(), GitReferenceUpdatedListener.class).to(Listener.class);
        }
    };
    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeExtendedRepositoryDataProvider.class);
    private static final String PATH_PREFIX = "projects.";
    private static final String CACHE_NAME = "teamforge_repoproject_data";
    private final UserSoap userSoap;
    private final TeamForgeRepositoryData repositoryDataProvider;
    private final TeamForgeRepoMetaDataProvider repoMetaDataProvider;
    /**
     * Keyed by the repository name passed to get; values are RepositoryData instances built here.
     */
    private final Cache<String, TeamForgeRepoMetaData> dataCache;

    @Inject
    TeamForgeExtendedRepositoryDataProvider(TeamForgeRepoMetaDataProvider repoMetaDataProvider,
            TeamForgeRepositoryData repositoryDataProvider, UserSoap userSoap, @Named(CACHE_NAME) Cache<String, TeamForgeRepoMetaData> dataCache) {
        this.repoMetaDataProvider = repoMetaDataProvider;
        this.repositoryDataProvider = repositoryDataProvider;
        this.userSoap = userSoap;
        this.dataCache = dataCache;
    }

    /**
     * Returns the metadata together with a normalized project path. The result is absent when
     * neither source yields a project id and a project path.
     */
    public Optional<TeamForgeRepoMetaData> get(String repoName) {
        TeamForgeRepoMetaData data = dataCache.getIfPresent(repoName);
        if (data != null) {
            return Optional.of(data);
        }

        // Meta data only counts when it carries a non-empty project id. Otherwise data stays null
        // and the TeamForge lookup below is used instead.
        Optional<TeamForgeRepoMetaData> repoMetaOpt = repoMetaDataProvider.get(repoName);
        // try the repository meta data first
        if (repoMetaOpt.isPresent() && !Strings.isNullOrEmpty(repoMetaOpt.get().getProjectId())) {
            TeamForgeRepoMetaData repoMeta = repoMetaOpt.get();
            String projectId = repoMeta.getProjectId();
            String projectPath = repoMeta.getProjectPath();
            // A stored project path is used as is. An empty one is looked up by project id, and if
            // that fails the whole call returns absent without trying getDataFromTeamForge.
            if (Strings.isNullOrEmpty(projectPath)) {
                Optional<String> projectPathOpt = getProjectPath(repoName, projectId);
                if (!projectPathOpt.isPresent()) {
                    return Optional.absent();
                }

                projectPath = projectPathOpt.get();
            }

            data = new RepositoryData(repoMeta, normalizePath(projectPath));
        }

        // then getDataFromTeamForge
        if (data == null) {
            // Reached when the meta data is absent or has no project id.
            Optional<RepositoryData> tfDataOpt = getDataFromTeamForge(repoName);
            if (!tfDataOpt.isPresent()) {
                return Optional.absent();
            }

            data = tfDataOpt.get();
        }

        // Only successful results reach the cache, so failed lookups are retried on every call.
        dataCache.put(repoName, data);
        return Optional.of(data);
    }

    /**
     * Resolves the repository through TeamForgeRepositoryData and then asks TeamForge for the path
     * of that repository's project. If either step fails the result is absent.
     */
    private Optional<RepositoryData> getDataFromTeamForge(String repoName) {
        Optional<TeamForgeRepositoryData.RepositoryData> repoDataOpt = repositoryDataProvider.get(repoName);
        if (!repoDataOpt.isPresent()) {
            return Optional.absent();
        }
        String projectId = repoDataOpt.get().projectId;
        Optional<String> projPath = getProjectPath(repoName, projectId);
        if (!projPath.isPresent()) {
            return Optional.absent();
        }

        RepositoryData data = new RepositoryData(repoDataOpt.get(), normalizePath(projPath.get()));
        return Optional.of(data);
    }

    /**
     * Fails, logging the reason, either when the SOAP response has no payload or when the project
     * has an empty path.
     */
    private Optional<String> getProjectPath(String repoName, String projId) {
        Response<ProjectSoapDO> response = userSoap.getProjectData(projId);
        if (!response.payload().isPresent()) {
            Response.logError(LOG, response, String.format("Getting data for project %s of repository %s failed", projId, repoName));
            return Optional.absent();
        }

        String projPath = response.payload().get().getPath();
        if (Strings.isNullOrEmpty(projPath)) {
            LOG.error("Project {} has no path", projId);
            return Optional.absent();
        }

        return Optional.of(projPath);
    }

    /**
     * Strips one leading "projects." prefix, for example "projects.alpha.beta" becomes
     * "alpha.beta". Paths without the prefix are returned unchanged.
     */
    private String normalizePath(String path) {
        return path.startsWith(PATH_PREFIX) ? path.substring(PATH_PREFIX.length()) : path;
    }

    /**
     * Drops the cached entry so the next get for that name rebuilds it from its sources.
     */
    @Singleton
    private static class Listener extends AbstractRefsMetaTeamforgeUpdatedListener {
        private final Cache<String, TeamForgeRepoMetaData> dataCache;

        @Inject
        Listener(@Named(CACHE_NAME) Cache<String, TeamForgeRepoMetaData> dataCache) {
            this.dataCache = dataCache;
        }

        @Override
        protected void onRefsMetaTeamforgeUpdated(final GitReferenceUpdatedListener.Event event) {
            // The key is the event's project name, which has to equal the repository name used as
            // the key in get for the entry to be removed.
            dataCache.invalidate(event.getProjectName());
        }
    }

    /**
     * Adapts either source into TeamForgeRepoMetaData, and the normalized project path replaces
     * any project path the source held.
     */
    public static class RepositoryData extends TeamForgeRepoMetaData {

        RepositoryData(TeamForgeRepositoryData.RepositoryData repoData, String projectPath) {
            super(repoData.repoId, repoData.path, repoData.title, repoData.directory, repoData.projectId, projectPath);
        }

        RepositoryData(TeamForgeRepoMetaData tfRepoData, String projectPath) {
            super(tfRepoData.getRepoId(), tfRepoData.getPath(), tfRepoData.getTitle(), tfRepoData.getDirectory(), tfRepoData.getProjectId(), projectPath);
        }

    }

}
