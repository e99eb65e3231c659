/*
 * Tests whether a project name key names the All-Projects project. It unwraps the key to its
 * string and delegates to IsAllProjectsName, so both checks share one comparison.
 */
package com.galroto.gerrit.predicates;

import com.google.common.base.Predicate;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;

import javax.inject.Singleton;

@Singleton
public class IsAllProject implements Predicate<Project.NameKey> {
  private final IsAllProjectsName isAllProjectName;

  @Inject
  IsAllProject(IsAllProjectsName isAllProjectName) {
    this.isAllProjectName = isAllProjectName;
  }

  @Override
  public boolean apply(Project.NameKey input) {
    return isAllProjectName.apply(input.get());
  }
}
