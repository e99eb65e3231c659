/*
 * Checks whether Gerrit knows the project for a TeamForge project id. It prefixes the id with
 * TF-Projects/ and asks the project cache, so id proj1 looks up TF-Projects/proj1; a null cache
 * result means false.
 */
package com.galroto.gerrit.predicates;

import com.google.common.base.Predicate;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class IsProjectManagedByGerrit implements Predicate<String> {
  private final ProjectCache projectsCache;

  @Inject
  IsProjectManagedByGerrit(ProjectCache projectsCache) {
    this.projectsCache = projectsCache;
  }

  @Override
  public boolean apply(String input) {
    Project.NameKey projectNameKey = new Project.NameKey("TF-Projects/" + input);

    return null != projectsCache.get(projectNameKey);
  }
}
