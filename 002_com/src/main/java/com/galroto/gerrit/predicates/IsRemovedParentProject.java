package com.galroto.gerrit.predicates;

import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * True only when hierarchy sync is on, the name has the parent prefix, and the cache has no path
 * for it. For example, "TF-Projects/proj1" is checked as "proj1".
 */
@Singleton
public class IsRemovedParentProject implements Predicate<Project.NameKey> {
  private final IsParentProject isParentProject;
  private final TeamForgeProjectCache projectsCache;
  private final boolean syncProjectsHierarchy;

  @Inject
  IsRemovedParentProject(IsParentProject isParentProject,
                         TeamForgeProjectCache projectsCache,
                         @TeamForgeSyncProjectHierarchy boolean syncProjectsHierarchy) {
    this.isParentProject = isParentProject;
    this.projectsCache = projectsCache;
    this.syncProjectsHierarchy = syncProjectsHierarchy;
  }

  @Override
  public boolean apply(Project.NameKey name) {
    // Have we enabled full hierarchy support?
    if (syncProjectsHierarchy) {
      // Check if the project name indicates that it might have been a parent.
      if (isParentProject.apply(name)) {
        // Removed if TeamForge no longer knows a path for this project
        Optional<String> projectPath =
            projectsCache.getProjectPath(
                name.get().substring("TF-Projects/".length()));

        return !projectPath.isPresent();
      }
    }

    // With hierarchy sync disabled, no project is ever reported as removed.
    return false;
  }
}
