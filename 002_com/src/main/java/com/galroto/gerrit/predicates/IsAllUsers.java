/*
 * Tests whether a project name key names the All-Users project. It unwraps the key to its string
 * and delegates to IsAllUsersName, so both checks share one comparison.
 */
package com.galroto.gerrit.predicates;

import com.google.common.base.Predicate;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class IsAllUsers implements Predicate<Project.NameKey> {
  private com.galroto.gerrit.predicates.IsAllUsersName isAllUsersName;

  @Inject
  IsAllUsers(IsAllUsersName isAllUsersName) {
    this.isAllUsersName = isAllUsersName;
  }

  @Override
  public boolean apply(Project.NameKey input) {
    return isAllUsersName.apply(input.get());
  }
}
