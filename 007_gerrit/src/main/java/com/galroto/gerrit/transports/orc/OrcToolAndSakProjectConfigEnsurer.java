/*
 * Builds the RabbitMQ config for one project and queue type from the project's Orc source. ensure
 * first gets the project's tool from OrcToolCache, then picks a source provider by key type.
 * Review sources come from the tool and repository data; git-push sources also need a schema,
 * which is fetched first. Whatever source the provider yields goes to a transformer created for
 * the type and project path. Each instance works only on the ProjectKey passed to the assisted
 * Factory.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.OrcEvent;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrcToolAndSakProjectConfigEnsurer {
  /**
   * Identifies a project and queue type. Equality and hash use only the project id and type, so
   * keys for different repositories of one project are equal, and repoName takes no part in
   * comparisons here.
   */
  static class ProjectKey {
    public final TeamForgeRepoMetaData repo;
    public final String repoName;
    public final OrcEvent.QueueType type;

    ProjectKey(TeamForgeRepoMetaData repo, String repoName, OrcEvent.QueueType type) {
      this.repo = repo;
      this.repoName = repoName;
      this.type = type;
    }

    @Override
    public int hashCode() {
      return Objects.hash(repo.getProjectId(), type);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ProjectKey) {
        ProjectKey other = (ProjectKey) obj;
        return Objects.equals(repo.getProjectId(), other.repo.getProjectId()) &&
            Objects.equals(type, other.type);
      }
      return false;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("projectPath", repo.getProjectPath())
          .add("type", type)
          .toString();
    }
  }

  /**
   * Narrows the key to one repository by adding repoName to equality and hash; two such keys with
   * the same project and type but different repoName differ.
   */
  static class ProjectRepositoryKey extends ProjectKey {
    ProjectRepositoryKey(TeamForgeRepoMetaData repo, String repoName,
        OrcEvent.QueueType type) {
      super(repo, repoName, type);
    }

    @Override
    public int hashCode() {
      // Mixing in the parent hash keeps the hash consistent with the project id and type part of
      // equals.
      return Objects.hash(repoName, super.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ProjectRepositoryKey) {
        ProjectRepositoryKey other = (ProjectRepositoryKey) obj;
        return Objects.equals(repoName, other.repoName) &&
            super.equals(other);
      }
      return false;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("projectPath", repo.getProjectPath())
          .add("type", type)
          .add("repoName", repoName)
          .toString();
    }
  }

  private static final Logger LOG =
      LoggerFactory.getLogger(OrcToolAndSakProjectConfigEnsurer.class);
  private final OrcToolCache toolCache;
  private final OrcReviewSourceProvider.Factory reviewSourceFactory;
  private final OrcGitPushSchemaProvider gitPushSchemaProvider;
  private final OrcGitPushSourceProvider.Factory gitPushSourceFactory;
  private final OrcSourceToRabbitMqConfigTransformer.Factory configFactory;
  private final ProjectKey projectKey;

  @Inject
  OrcToolAndSakProjectConfigEnsurer(OrcToolCache toolCache,
      OrcReviewSourceProvider.Factory reviewSourceFactory,
      OrcGitPushSchemaProvider gitPushSchemaProvider,
      OrcGitPushSourceProvider.Factory gitPushSourceFactory,
      OrcSourceToRabbitMqConfigTransformer.Factory configFactory,
      @Assisted ProjectKey projectKey) {
    this.toolCache = toolCache;
    this.reviewSourceFactory = reviewSourceFactory;
    this.gitPushSchemaProvider = gitPushSchemaProvider;
    this.gitPushSourceFactory = gitPushSourceFactory;
    this.configFactory = configFactory;
    this.projectKey = projectKey;
  }

  public Optional<OrcRabbitMqConfig> ensure() {
    String projectPath = projectKey.repo.getProjectPath();
    // The tool may be absent; it is passed on as is, and each source provider decides what to do
    // with it.
    Optional<OrcTools.OrcTool> tool = toolCache.get(projectPath);
    Provider<Optional<OrcSources.OrcSource>> sourceProvider = null;
    switch (projectKey.type) {
    case REVIEW:
      sourceProvider = reviewSourceFactory.create(tool, projectKey.repo);
      break;
    case GIT_PUSH:
      Optional<OrcSchema> gitPushSchema = gitPushSchemaProvider.get();
      sourceProvider =
          gitPushSourceFactory.create(tool, gitPushSchema, projectKey);
      break;
    default:
      // Types other than REVIEW and GIT_PUSH produce no config; this is logged at info level and
      // returns before sourceProvider, still null, is used.
      LOG.info("Unsupported QueueType was provided {}", projectKey.type);
      return Optional.absent();
    }
    Optional<OrcSources.OrcSource> source = sourceProvider.get();
    if (source.isPresent()) {
      // fromNullable turns a null result from the transformer into absent instead of throwing.
      return Optional.fromNullable(
          configFactory.create(projectKey.type, projectPath).
              apply(source.get()));
    }
    return Optional.absent();
  }

  interface Factory {
    OrcToolAndSakProjectConfigEnsurer create(ProjectKey projectKey);
  }
}
