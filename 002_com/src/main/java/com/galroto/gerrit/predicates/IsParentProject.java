/*
 * Treats a project as a parent candidate purely by its name: the key must start with
 * TF-Projects/proj, so TF-Projects/proj1234 matches.
 */
package com.galroto.gerrit.predicates;

import com.google.common.base.Predicate;
import com.google.gerrit.reviewdb.client.Project;

public class IsParentProject implements Predicate<Project.NameKey> {
  private static final String NAME_PREFIX = "TF-Projects/proj";

  @Override
  public boolean apply(Project.NameKey input) {
    return input.get().startsWith(NAME_PREFIX);
  }
}
