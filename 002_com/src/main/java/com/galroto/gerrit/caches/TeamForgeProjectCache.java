/*
 * Caches per-project data fetched through UserSoap: the locked flag, the id, the path with any
 * projects. prefix removed, the title as name, and the parent project id. get bypasses the cache
 * for a null or empty id and returns placeholder data named NULL_PROJECT_ID. get also evicts any
 * entry whose path is absent or empty right after reading it, so such projects are fetched again
 * on the next lookup. Access level is not part of the load. Each ProjectData computes it on first
 * request and keeps it, except after a failed SOAP call.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.ProjectSoapDO;
import com.galroto.gerrit.objects.AccessLevel;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches information related to TeamForge projects that is not tied to specific users nor
 * specific branches or ACL rules.
 */
@Singleton
public class TeamForgeProjectCache {
  /**
   * All fields are fixed by the builder except level, which getAccessLevel fills in on its first
   * call that does not fail.
   */
  public static class ProjectData {
    final boolean locked;
    final Optional<String> path;
    final Optional<String> name;
    final Optional<String> parentId;
    private final UserSoap soap;
    private final Optional<String> projectId;
    private Response<AccessLevel> level;

    static class Builder {
      /**
       * Stripped from the front of paths, e.g. projects.alpha becomes alpha.
       */
      private static final String PROJECT_PATH_PREFIX = "projects.";

      private boolean locked = false;
      private final UserSoap soap;
      private Optional<String> projectId;
      private Optional<String> path;
      private Optional<String> name;
      private Optional<String> parentId;

      /**
       * Null id, title or parent id become absent. The path goes through normalizeProjectPath.
       */
      Builder setFromProjectData(ProjectSoapDO tfProjectData) {
        locked = tfProjectData.getLocked();
        projectId = Optional.fromNullable(tfProjectData.getId());
        path = normalizeProjectPath(tfProjectData.getPath());
        name = Optional.fromNullable(tfProjectData.getTitle());
        parentId = Optional.fromNullable(tfProjectData.getParentProjectId());
        return this;
      }

      /**
       * Sets only the name. projectId keeps the builder default of absent, so getAccessLevel on
       * the result yields PRIVATE without using soap.
       */
      Builder setFromProjectName(String projectName) {
        path = Optional.absent();
        name = Optional.of(projectName);
        parentId = Optional.absent();
        return this;
      }

      /**
       * Every Optional starts absent and locked starts false. build with no setters therefore
       * gives data with no id and no path.
       */
      @Inject
      Builder(UserSoap soap) {
        this.soap = soap;
        this.projectId = Optional.absent();
        this.path = Optional.absent();
        this.name = Optional.absent();
        this.parentId = Optional.absent();
      }

      public ProjectData build() {
        return new ProjectData(path, name, parentId, soap, projectId, locked);
      }

      public Builder setPath(String path) {
        this.path = normalizeProjectPath(path);
        return this;
      }

      public Builder setName(String name) {
        this.name = Optional.fromNullable(name);
        return this;
      }

      /**
       * Null or empty gives absent. projects.x gives x, and a bare projects. gives a present empty
       * string, which get still treats as missing.
       */
      private Optional<String> normalizeProjectPath(String path) {
        if (!Strings.isNullOrEmpty(path)) {
          if (path.startsWith(PROJECT_PATH_PREFIX)) {
            return Optional.of(path.substring(PROJECT_PATH_PREFIX.length()));
          } else {
            return Optional.of(path);
          }
        }
        return Optional.absent();
      }
    }

    private ProjectData(Optional<String> path, Optional<String> name,
        Optional<String> parentId, UserSoap soap, Optional<String> projectId,
        boolean locked) {
      this.path = path;
      this.name = name;
      this.locked = locked;
      this.parentId = parentId;
      this.soap = soap;
      this.projectId = projectId;
    }

    /**
     * Cases are checked in order. No project id gives PRIVATE. An unlocked project queries the
     * SOAP access level. A locked project with an id gives Response.missing. The stored result is
     * shared by every caller holding this cached ProjectData.
     */
    public Response<AccessLevel> getAccessLevel() {
      if (this.level != null) {
        return level;
      }
      if (!projectId.isPresent()) {
        level = new Response<>(Optional.of(AccessLevel.PRIVATE));
      } else if (!locked) {
        final Response<Integer> response = soap.getProjectAccessLevel(projectId.get());
        // The error response is returned without being stored in level, so the next call queries
        // again.
        if (response.exception().isPresent()) {
          return new Response<>(response.exception().get());
        }
        // The whole Optional payload is handed to AccessLevel.getAccessLevel, which decides the
        // level.
        level = new Response<>(Optional.of(AccessLevel.getAccessLevel(response.payload())));
      } else {
        level = Response.missing();
      }
      return level;
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(TeamForgeProjectCache.class);
  private static final String CACHE_NAME = "teamforge_project";
  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class,
      ProjectData.class, TeamForgeProjectCacheLoader.class);
  /**
   * Name of the placeholder data returned for a null or empty project id.
   */
  static final String NULL_PROJECT_ID = "<null projectId>";

  private final LoadingCache<String, ProjectData> cache;

  @Inject
  TeamForgeProjectCache(@Named(CACHE_NAME) LoadingCache<String, ProjectData> cache) {
    this.cache = cache;
  }

  public Optional<String> getProjectName(String projectId) {
    return get(projectId).name;
  }

  public Optional<String> getProjectPath(String projectId) {
    return get(projectId).path;
  }
  public Optional<String> getParentProjectId(String projectId) {
    return get(projectId).parentId;
  }

  public Response<AccessLevel> getAccessLevel(String projectId) {
    return get(projectId).getAccessLevel();
  }

  public void invalidate(String projectId) {
    cache.invalidate(projectId);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  /**
   * Placeholder data is built with a null UserSoap. That soap is never reached, because projectId
   * stays absent and getAccessLevel takes the PRIVATE branch.
   */
  ProjectData get(String projectId) {
    if (Strings.isNullOrEmpty(projectId)) {
      LOG.error("Got null projectId parameter, therefore returning '<null projectId>' as project name");
      return new ProjectData.Builder(null).setFromProjectName(NULL_PROJECT_ID).build();
    }
    // Loader exceptions surface here as unchecked exceptions.
    final ProjectData data = cache.getUnchecked(projectId);
    // The caller still receives the data even though the entry is evicted. This covers loads with
    // no payload, where path is absent, and a path of exactly projects.
    if (!data.path.isPresent() || Strings.isNullOrEmpty(data.path.get())) {
      // Project data without a path is not kept in the cache
      cache.invalidate(projectId);
    }
    return data;
  }

  public static class TeamForgeProjectCacheLoader extends CacheLoader<String, ProjectData> {
    private final UserSoap user;

    @Inject
    TeamForgeProjectCacheLoader(UserSoap user) {
      this.user = user;
    }

    /**
     * With no payload, the result has no id, no path and a null UserSoap. get then evicts it, and
     * its access level resolves to PRIVATE.
     */
    @Override
    public ProjectData load(String projectId) throws Exception {
      final Response<ProjectSoapDO> projectData = user.getProjectData(projectId);
      if (projectData.payload().isPresent()) {
        return new ProjectData.Builder(user).setFromProjectData(projectData.payload().get())
            .build();
      }
      return new ProjectData.Builder(null).build();
    }
  }
}
