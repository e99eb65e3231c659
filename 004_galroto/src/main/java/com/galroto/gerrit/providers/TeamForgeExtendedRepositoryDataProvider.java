/*
 * Finds TeamForge metadata for a Gerrit repository, together with the path of its TeamForge
 * project, and caches successful results by repository name. get checks the named cache first.
 * Next it tries the stored repository metadata, fetching the project path over SOAP when the
 * metadata lacks one. Failing that, it falls back to TeamForge repository data plus the SOAP
 * project path. MODULE binds the cache and registers a listener that evicts a repository's entry
 * on the reference updates its base class reports, so the next get reloads it.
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
   * Copies the repository fields from either source but always uses the caller's project path,
   * which get and getDataFromTeamForge pass in normalized form.
   */
  public static class RepositoryData extends TeamForgeRepoMetaData {

    RepositoryData(TeamForgeRepositoryData.RepositoryData repoData, String projectPath) {
      super(repoData.repoId, repoData.path, repoData.title, repoData.directory, repoData.projectId, projectPath);
    }

    RepositoryData(TeamForgeRepoMetaData tfRepoData, String projectPath) {
      super(tfRepoData.getRepoId(), tfRepoData.getPath(), tfRepoData.getTitle(), tfRepoData.getDirectory(),
              tfRepoData.getProjectId(), projectPath);
    }
  }

  public static final AbstractModule MODULE = new AbstractModule() {
    @Override
    protected void configure() {
      install(GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class, TeamForgeRepoMetaData.class));
      DynamicSet.bind(binder(), GitReferenceUpdatedListener.class).to(Listener.class);
    }
  };
  private static final Logger LOG = LoggerFactory.getLogger(TeamForgeExtendedRepositoryDataProvider.class);
  /**
   * Removed from the front of project paths, for example "projects.alpha.beta" becomes
   * "alpha.beta".
   */
  private static final String PATH_PREFIX = "projects.";
  private static final String CACHE_NAME = "teamforge_repoproject_data";
  private final UserSoap userSoap;
  private final TeamForgeRepositoryData repositoryDataProvider;
  private final TeamForgeRepoMetaDataProvider repoMetaDataProvider;
  private final Cache<String, TeamForgeRepoMetaData> dataCache;

  @Inject
  TeamForgeExtendedRepositoryDataProvider(TeamForgeRepoMetaDataProvider repoMetaDataProvider, TeamForgeRepositoryData repositoryDataProvider, UserSoap userSoap, @Named(CACHE_NAME) Cache<String, TeamForgeRepoMetaData> dataCache) {
    this.repoMetaDataProvider = repoMetaDataProvider;
    this.repositoryDataProvider = repositoryDataProvider;
    this.userSoap = userSoap;
    this.dataCache = dataCache;
  }

  public Optional<TeamForgeRepoMetaData> get(String repoName) {
    // A cache hit returns with no remote calls. Only successful lookups are stored, so a failing
    // repository is looked up again on every call.
    TeamForgeRepoMetaData data = dataCache.getIfPresent(repoName);
    if (data != null) return Optional.of(data);
    Optional<TeamForgeRepoMetaData> repoMetaOpt = repoMetaDataProvider.get(repoName);
    // Metadata without a project id is ignored, and control falls through to the TeamForge lookup
    // below.
    if (repoMetaOpt.isPresent() && !Strings.isNullOrEmpty(repoMetaOpt.get().getProjectId())) {
      TeamForgeRepoMetaData repoMeta = repoMetaOpt.get();
      String projectId = repoMeta.getProjectId();
      String projectPath = repoMeta.getProjectPath();
      // A stored path is used as is. Otherwise it is fetched, and if that fetch fails the whole
      // lookup is absent without trying the fallback.
      if (Strings.isNullOrEmpty(projectPath)) {
        Optional<String> projectPathOpt = getProjectPath(repoName, projectId);
        if (!projectPathOpt.isPresent()) return Optional.absent();
        projectPath = projectPathOpt.get();
      }
      data = new RepositoryData(repoMeta, normalizePath(projectPath));
    }

    // Still null when there was no stored metadata or it had no project id.
    if (data == null) {
      Optional<RepositoryData> tfDataOpt = getDataFromTeamForge(repoName);
      if (!tfDataOpt.isPresent()) return Optional.absent();
      data = tfDataOpt.get();
    }

    // Both successful paths reach this put, so a metadata result and a fallback result are cached
    // alike.
    dataCache.put(repoName, data);
    return Optional.of(data);
  }

  private Optional<RepositoryData> getDataFromTeamForge(String repoName) {
    Optional<TeamForgeRepositoryData.RepositoryData> repoDataOpt = repositoryDataProvider.get(repoName);
    if (!repoDataOpt.isPresent()) return Optional.absent();

    String projectId = repoDataOpt.get().projectId;
    // The project id from the repository data is passed on unchecked, and getProjectPath reports a
    // failed lookup as absent.
    Optional<String> projPath = getProjectPath(repoName, projectId);
    if (!projPath.isPresent()) return Optional.absent();
    RepositoryData data = new RepositoryData(repoDataOpt.get(), normalizePath(projPath.get()));
    return Optional.of(data);
  }

  private Optional<String> getProjectPath(String repoName, String projId) {
    Response<ProjectSoapDO> response = userSoap.getProjectData(projId);
    // A missing payload is logged with the response's error details and treated as no path.
    if (!response.payload().isPresent()) {
      Response.logError(LOG, response, String.format("Getting data for project %s of repository %s failed", projId, repoName));
      return Optional.absent();
    }
    String projPath = response.payload().get().getPath();
    // An empty or null path from a successful response is also a failure, so RepositoryData never
    // gets an empty path from here.
    if (Strings.isNullOrEmpty(projPath)) {
      LOG.error("Project {} has no path", projId);
      return Optional.absent();
    }
    return Optional.of(projPath);
  }

  private String normalizePath(String str) {
    // Only one leading prefix is stripped: "projects.projects.x" becomes "projects.x", and
    // "team.x" is returned unchanged.
    return str.startsWith(PATH_PREFIX) ? str.substring(PATH_PREFIX.length()) : str;
  }

  @Singleton
  private static class Listener extends AbstractRefsMetaTeamforgeUpdatedListener {
    private final Cache<String, TeamForgeRepoMetaData> dataCache;

    @Inject
    Listener(@Named(CACHE_NAME) Cache<String, TeamForgeRepoMetaData> dataCache) {
      this.dataCache = dataCache;
    }

    @Override
    protected void onRefsMetaTeamforgeUpdated(GitReferenceUpdatedListener.Event event) {
      // The Gerrit project name is the key, matching the repository names under which get stores
      // entries.
      dataCache.invalidate(event.getProjectName());
    }
  }
}
