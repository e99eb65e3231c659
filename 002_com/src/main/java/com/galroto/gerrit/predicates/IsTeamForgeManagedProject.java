/*
 * Matches only the project named exactly TF-Projects, not its children such as TF-Projects/proj1.
 */
package com.galroto.gerrit.predicates;

import com.google.common.base.Predicate;
import com.google.gerrit.reviewdb.client.Project;

public class IsTeamForgeManagedProject implements Predicate<Project.NameKey> {
  @Override
  public boolean apply(Project.NameKey input) {
    return "TF-Projects".equals(input.get());
  }
}
